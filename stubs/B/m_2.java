// Stand-in for the map engine (modified VTM): a texture holder (SurfaceTexture and its Surface).
package B;

public final class m_2 {
    public Object b_3;
    public Object c;
}
