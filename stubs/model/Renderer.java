// Stand-in for the map engine (modified VTM): a tile data source (VTM ITileDataSource).
package model;

public interface Renderer extends app.source.DataSource {
}
