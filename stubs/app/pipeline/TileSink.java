// Stand-in for the map engine (modified VTM): a tile data sink (VTM ITileDataSink).
package app.pipeline;

import app.geo.GeometryShape;
import app.output.OutputTarget;

public interface TileSink {
    void processGeometry(GeometryShape shape);

    void setSize(int status);

    void writeTo(OutputTarget output);
}
