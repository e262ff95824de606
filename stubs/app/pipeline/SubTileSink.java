// Stand-in for the map engine (modified VTM): the overzoom sink (VTM OverzoomDataSink): moves an ancestor's geometry into the tile.
package app.pipeline;

import app.geo.GeometryShape;
import app.geo.PointerSample;
import app.output.OutputTarget;
import app.tile.Tile;

public final class SubTileSink implements TileSink {
    public final TileSink sink;
    private final float scale, dx, dy;
    private final GeometryShape copy = new GeometryShape();

    public SubTileSink(TileSink sink, PointerSample ancestor, Tile tile) {
        this.sink = sink;
        int shift = tile.zoom - ancestor.zoom;
        scale = 1 << shift;
        dx = (tile.x - (ancestor.x << shift)) * (float) PointerSample.tileSize;
        dy = (tile.y - (ancestor.y << shift)) * (float) PointerSample.tileSize;
    }

    @Override
    public void processGeometry(GeometryShape shape) {
        copy.reset();
        copy.tags.size = 0;
        copy.setType(shape.type);
        copy.priority = shape.priority;
        for (int i = 0; i < shape.tags.size; i++) copy.tags.add(shape.tags.items[i]);
        // Each point is scaled by the zoom difference and shifted, with no clipping, unlike VTM's
        // OverzoomDataSink, which clips elements to the tile.
        for (int i = 0; i + 1 < shape.length; i += 2) {
            copy.addPoint(shape.points[i] * scale - dx, shape.points[i + 1] * scale - dy);
        }
        sink.processGeometry(copy);
    }

    @Override
    public void setSize(int status) {
        sink.setSize(status);
    }

    @Override
    public void writeTo(OutputTarget output) {
        sink.writeTo(output);
    }
}
