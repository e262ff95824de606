// Stand-in for the map engine (modified VTM): the viewport (VTM Viewport): the position and the screen box around it.
package map;

public final class ViewTransform {
    public final G.f_2 map;
    public double minScale = 1;
    public final core.PointerSampler position = new camera.CameraPosition();

    public ViewTransform(G.f_2 map) {
        this.map = map;
    }

    /** Keeps the position inside the world and the scale above minScale. */
    public synchronized void update() {
        position.scale = Math.max(minScale, position.scale);
        position.x = Math.max(0, Math.min(1, position.x));
        position.y = Math.max(0, Math.min(1, position.y));
        position.copy();
    }

    /** Fills box8 with the screen corners in pixels around the centre, widened by add. */
    public void mapCorners(float add, float[] box8) {
        float w = map.viewWidth() / 2 + add;
        float h = map.viewHeight() / 2 + add;
        box8[0] = -w; box8[1] = -h;
        box8[2] = w;  box8[3] = -h;
        box8[4] = w;  box8[5] = h;
        box8[6] = -w; box8[7] = h;
    }
}
