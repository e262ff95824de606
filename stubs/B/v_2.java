// Stand-in for the map engine (modified VTM): the vector tile renderer (VTM VectorTileRenderer).
package B;

public final class v_2 extends t_2 {
}
