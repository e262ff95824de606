/*
 * Supplies renderers: each createRenderer call builds a new TileDecoder around this factory. The
 * factory exposes the tile manager, a color source and the float and int arrays it was given,
 * stored by reference.
 */
package pw.gleb.hybrid;

import model.Renderer;
import model.RendererProvider;
import style.ColorSource;
import app.tile.TileDecoder;

public final class RendererFactory extends RendererProvider {
    public final TileManager host;
    public final ColorSource colorSource;
    public final float[] values;
    public final int[] indices;

    @Override
    public final Renderer createRenderer() {
        return new TileDecoder(this);
    }

    public RendererFactory(
            TileManager tileManager,
            ColorSource colorSource,
            float[] v,
            int[] i) {
        super(0, 17, 0);
        host = tileManager;
        this.colorSource = colorSource;
        values = v;
        indices = i;
    }
}
