// Stand-in for the map engine (modified VTM): the map position (VTM MapPosition).
package pointer;

public class PointerSampler extends core.PointerSampler {
}
