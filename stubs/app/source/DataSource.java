// Stand-in for the map engine (modified VTM): a tile data source (VTM ITileDataSource).
package app.source;

public interface DataSource extends app.pipeline.TileSource {
}
