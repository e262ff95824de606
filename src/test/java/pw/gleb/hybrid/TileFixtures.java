package pw.gleb.hybrid;

import com.wdtinc.mapbox_vector_tile.VectorTile;
import com.wdtinc.mapbox_vector_tile.adapt.jts.JtsAdapter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.UserDataKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerBuild;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerParams;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerProps;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import tileserver.TileServer;

/** Tiles the tests make: PNG rasters, vector tiles from the real encoder, and the local server holding them. */
final class TileFixtures {
    static final GeometryFactory GEOMETRY = new GeometryFactory();

    private TileFixtures() {
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PNG of equal square cells, rows[row][column] holding each cell's colour. */
    static byte[] png(int[][] rows) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int cell = 256 / rows.length;
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows.length; c++)
                for (int i = 0; i < cell * cell; i++) image.setRGB(c * cell + i % cell, r * cell + i / cell, rows[r][c]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A settlement point in tile units (extent 4096) with its tags, for the "place" layer. */
    static Geometry place(int px, int py, String cls, String name, int rank) {
        Geometry point = GEOMETRY.createPoint(new Coordinate(px, py));
        Map<String, Object> tags = new LinkedHashMap<>();
        tags.put("class", cls);
        tags.put("name", name);
        tags.put("rank", rank);
        point.setUserData(tags);
        return point;
    }

    /** A road line in tile units with its class, for the "transportation" layer. */
    static Geometry road(String cls, int... xy) {
        Coordinate[] points = new Coordinate[xy.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
        Geometry line = GEOMETRY.createLineString(points);
        Map<String, Object> tags = new LinkedHashMap<>();
        tags.put("class", cls);
        line.setUserData(tags);
        return line;
    }

    /** Encodes layers (name, geometries, name, geometries, ...) with the real MVT encoder. */
    static byte[] vectorTile(Object... layers) {
        VectorTile.Tile.Builder tile = VectorTile.Tile.newBuilder();
        MvtLayerParams params = new MvtLayerParams();
        for (int i = 0; i < layers.length; i += 2) {
            @SuppressWarnings("unchecked")
            List<Geometry> geometries = (List<Geometry>) layers[i + 1];
            VectorTile.Tile.Layer.Builder layer = MvtLayerBuild.newLayerBuilder((String) layers[i], params);
            MvtLayerProps props = new MvtLayerProps();
            layer.addAllFeatures(JtsAdapter.toFeatures(geometries, props, new UserDataKeyValueMapConverter()));
            MvtLayerBuild.writeProps(layer, props);
            tile.addLayers(layer.build());
        }
        return tile.build().toByteArray();
    }

    static List<Geometry> list(Geometry... geometries) {
        return new ArrayList<>(List.of(geometries));
    }

    /** Writes a tile where the local server serves /{source}/{z}/{x}/{y}. */
    static void put(File root, String source, int z, int x, int y, byte[] bytes) throws IOException {
        File file = new File(root, source + "/" + z + "/" + x + "/" + y);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Starts the local tile server on a folder and points the app's tile setting at it. */
    static TileServer serve(File root) throws IOException {
        TileServer server = new TileServer(root, "20250101_001001_pt");
        System.setProperty("pw.gleb.hybrid.tiles", server.baseUrl());
        return server;
    }
}
