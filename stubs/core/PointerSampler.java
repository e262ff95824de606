// Stand-in for the map engine (modified VTM): the map position (VTM MapPosition).
package core;

public class PointerSampler extends y.c_2 {
}
