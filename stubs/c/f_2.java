// Stand-in for the vector-tile Tile.GeomType enum.
package c;

public enum f_2 {
    UNKNOWN, POINT, LINESTRING, POLYGON
}
