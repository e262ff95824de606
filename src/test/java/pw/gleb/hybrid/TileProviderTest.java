/*
 * Checks TileProvider's two OpenMapTiles parsers and its satellite fallback. parseSettlements and
 * parseRoads turn a layer into Label and RoadFragment arrays placed in world coordinates from 0 to
 * 1. TileFixtures builds tiles through the encoder, and raw() writes protobuf fields directly so
 * that features can break encoder rules. The tests cover ordering, zoom assignment, clipping,
 * skipping malformed features, and refusing bad input with exact messages. The fallback test
 * serves PNGs from a temporary folder through a local TileServer and checks its request log.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static pw.gleb.hybrid.TileFixtures.list;
import static pw.gleb.hybrid.TileFixtures.place;
import static pw.gleb.hybrid.TileFixtures.road;

import android.graphics.Bitmap;

import com.wdtinc.mapbox_vector_tile.VectorTile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tileserver.TileServer;

/**
 * Native graphics mode gives real Bitmap pixels, which the fallback test reads with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProviderTest {
    /**
     * Tolerance for normalized coordinates, which are sums and quotients of doubles.
     */
    private static final double EPS = 1e-12;
    private static final VectorTile.Tile.GeomType POINT = VectorTile.Tile.GeomType.POINT;
    private static final VectorTile.Tile.GeomType LINE = VectorTile.Tile.GeomType.LINESTRING;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the user data from alternating key and value arguments in insertion order. It
     * replaces any tags the geometry already had, which is how a road fixture gets an extra ramp
     * tag. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Geometry tagged(Geometry g, Object... tags) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < tags.length; i += 2) map.put((String) tags[i], tags[i + 1]);
        g.setUserData(map);
        return g;
    }

    /**
     * Coordinates are in tile extent units, 0 to 4096.
     */
    private static Geometry point(int px, int py, Object... tags) {
        return tagged(TileFixtures.GEOMETRY.createPoint(new Coordinate(px, py)), tags);
    }

    /** A layer written field by field, so features may break the rules the encoder keeps. */
    private static byte[] raw(String name, List<String> keys, List<String> values, VectorTile.Tile.Feature... features) {
        // Every value is written as a string value in the given order, so a feature's tag pair (k,
        // v) means keys[k] = values[v].
        VectorTile.Tile.Layer.Builder layer = VectorTile.Tile.Layer.newBuilder().setVersion(2).setName(name)
                .setExtent(4096).addAllKeys(keys).addAllFeatures(Arrays.asList(features));
        for (String v : values) layer.addValues(VectorTile.Tile.Value.newBuilder().setStringValue(v));
        return VectorTile.Tile.newBuilder().addLayers(layer).build().toByteArray();
    }

    /**
     * Tags are key and value index pairs. Geometry is raw MVT command integers: 9 is MoveTo with
     * one point, 10 is LineTo with one point, 17 is MoveTo with two points and 2 is LineTo with
     * none. Parameters are zigzag-coded, so 20 means 10 and 200 means 100.
     */
    private static VectorTile.Tile.Feature feature(VectorTile.Tile.GeomType type, List<Integer> tags, Integer... geometry) {
        return VectorTile.Tile.Feature.newBuilder().setType(type).addAllTags(tags).addAllGeometry(Arrays.asList(geometry))
                .build();
    }

    private static Label[] settlements(int z, int x, int y, byte[] tile) throws IOException {
        return (Label[]) TileProvider.parseSettlements(z, x, y, tile).payload;
    }

    private static RoadFragment[] roads(int z, int x, int y, byte[] tile) throws IOException {
        return (RoadFragment[]) TileProvider.parseRoads(z, x, y, tile).payload;
    }

    /**
     * Requires the exact exception class, so a subclass fails, and the exact message when one is
     * given. fail() throws AssertionError, which is not an Exception, so accepted input escapes
     * the catch and fails the test.
     */
    private static void assertRefused(String message, Class<? extends Exception> type, ThrowingRunnable r) {
        try {
            r.run();
            fail("accepted");
        } catch (Exception e) {
            assertSame(type, e.getClass());
            if (message != null) assertEquals(message, e.getMessage());
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void parseSettlementsOrdersPlacesAndSetsTheirZooms() throws IOException {
        byte[] tile = TileFixtures.vectorTile("place", list(
                place(1024, 1024, "town", "Тверь", 5),
                place(2048, 2048, "city", "Москва", 2),
                place(100, 100, "city", "Казань", 7),
                place(300, 300, "hamlet", "Выселки", -3),
                place(500, 500, "suburb", "Арбат", 1),
                place(4096, 10, "city", "Сосед", 1),
                place(700, 700, "village", "   ", 1)));
        // Tile 3, 2 at zoom 3 spans x 3/8 to 4/8. Москва at 2048 of 4096 gives normX (3 + 0.5) / 8
        // = 0.4375 and normY (2 + 0.5) / 8 = 0.3125. Тверь at 1024 gives (3 + 0.25) / 8 = 0.40625.
        Label[] labels = settlements(3, 3, 2, tile);
        String[] names = Arrays.stream(labels).map(l -> l.name).toArray(String[]::new);
        // Three places are not kept: the suburb, the city at x 4096 on the tile's east edge, and
        // the village whose name is only spaces.
        assertArrayEquals(new String[] {"Москва", "Казань", "Тверь", "Выселки"}, names);
        // The orders fit a class base plus the rank. Cities start at 0, so ranks 2 and 7 give 2
        // and 7. The town gives 1024 + 5 = 1029. The hamlet's negative rank ends at 4095.
        assertArrayEquals(new int[] {2, 7, 1029, 4095}, Arrays.stream(labels).mapToInt(l -> l.order).toArray());
        assertArrayEquals(new int[] {3, 6, 8, 12}, Arrays.stream(labels).mapToInt(l -> l.minZoom).toArray());
        assertEquals(0.4375, labels[0].normX, EPS);
        assertEquals(0.3125, labels[0].normY, EPS);
        assertEquals(0.40625, labels[2].normX, EPS);
    }

    @Test
    public void parseSettlementsPicksTheFirstNameAndReadsRankForms() throws IOException {
        byte[] tile = TileFixtures.vectorTile("place", list(
                point(10, 10, "class", "city", "name", "Moscow", "name:ru", "  Москва ", "rank", "4"),
                point(20, 20, "class", "city", "name:latin", "Kazan", "name", "Казань", "rank", "big"),
                point(30, 30, "class", "town", "name_en", "Tver"),
                point(40, 40, "class", "city", "name:en", "Omsk", "rank", 5000)));
        Label[] labels = settlements(0, 0, 0, tile);
        // The expected names give a priority: name:ru over name, name over name:latin, and name_en
        // or name:en when neither is present. The chosen name is trimmed.
        assertEquals("Москва", labels[0].name);
        assertEquals(4, labels[0].order);
        assertEquals(5, labels[0].minZoom);
        assertEquals("Казань", labels[1].name);
        // A rank that does not parse ("big") and a rank of 5000 both give 1023, the same as Tver's
        // missing rank above its town base of 1024.
        assertEquals(1023, labels[1].order);
        assertEquals(7, labels[1].minZoom);
        assertEquals("Omsk", labels[2].name);
        assertEquals(1023, labels[2].order);
        assertEquals("Tver", labels[3].name);
        assertEquals(2047, labels[3].order);
    }

    @Test
    public void parseSettlementsSkipsMalformedFeaturesAndRefusesBrokenTiles() throws Exception {
        List<String> keys = List.of("class", "name");
        // Keys are class = 0 and name = 1; values are city = 0, A = 1 and B = 2. Only the first
        // feature is well formed. The others have value index 7, key index 5, an odd tag count, a
        // MoveTo of two points with one pair given, and a line where a point is expected.
        byte[] tile = raw("place", keys, List.of("city", "A", "B"),
                feature(POINT, List.of(0, 0, 1, 1), 9, 20, 20),
                feature(POINT, List.of(0, 0, 1, 7), 9, 20, 20),
                feature(POINT, List.of(0, 0, 5, 2), 9, 20, 20),
                feature(POINT, List.of(0, 0, 1), 9, 20, 20),
                feature(POINT, List.of(0, 0, 1, 2), 17, 20, 20),
                feature(LINE, List.of(0, 0, 1, 2), 9, 20, 20, 10, 2, 2));
        Label[] labels = settlements(0, 0, 0, tile);
        assertEquals(1, labels.length);
        assertEquals("A", labels[0].name);
        assertEquals(10 / 4096.0, labels[0].normX, EPS);

        // Both an empty input and a tile without a place layer must return the shared
        // EMPTY_SETTLEMENTS instance, not a new empty result.
        assertSame(TileProvider.EMPTY_SETTLEMENTS, TileProvider.parseSettlements(0, 0, 0, new byte[0]));
        assertSame(TileProvider.EMPTY_SETTLEMENTS, TileProvider.parseSettlements(0, 0, 0,
                raw("water", keys, List.of("city", "A"), feature(POINT, List.of(0, 0, 1, 1), 9, 20, 20))));
        assertRefused("Invalid settlement tile zoom", IllegalArgumentException.class,
                () -> TileProvider.parseSettlements(31, 0, 0, tile));
        // Zoom 3 has columns 0 to 7, so x = 8 is outside the grid.
        assertRefused("Settlement tile coordinates must be canonical XYZ", IllegalArgumentException.class,
                () -> TileProvider.parseSettlements(3, 8, 0, tile));
        // 4194305 bytes is one more than 4 MiB (4 × 1024 × 1024).
        assertRefused("Oversized OpenMapTiles tile", IOException.class,
                () -> TileProvider.parseSettlements(0, 0, 0, new byte[4194305]));
        // Field 3 with the end-group wire type.
        assertRefused("Unexpected protobuf end group in OpenMapTiles tile", IOException.class,
                () -> TileProvider.parseSettlements(0, 0, 0, new byte[] {0x1C}));
        // Only the IOException family is checked here; the exact class and message are left open.
        try {
            TileProvider.parseSettlements(0, 0, 0, Arrays.copyOf(tile, tile.length - 1));
            fail("truncated tile accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void parseRoadsClassifiesRoadsAndRaisesLinksAndRampsToZoom10() throws IOException {
        // The last fixture adds ramp = 1 to a primary road, replacing its tags. Residential gets
        // no fragment, so seven roads give six fragments.
        byte[] tile = TileFixtures.vectorTile("transportation", list(
                road("motorway", -2048, 1024, 2048, 1024),
                road("motorway_link", 100, 100, 200, 100),
                tagged(road("primary", 100, 200, 200, 200), "class", "primary", "ramp", 1),
                road("primary", 100, 300, 200, 300),
                road("path", 100, 400, 200, 400),
                road("service", 100, 500, 200, 500),
                road("residential", 100, 600, 200, 600)));
        RoadFragment[] fragments = roads(3, 3, 2, tile);
        int[][] kinds = Arrays.stream(fragments).map(f -> new int[] {f.roadClass, f.minZoom}).toArray(int[][]::new);
        // The link and the ramp both move to minZoom 10, while their plain classes stay at 4 and
        // 7.
        assertArrayEquals(new int[][] {{0, 4}, {0, 10}, {2, 10}, {2, 7}, {6, 15}, {5, 13}}, kinds);
        // Clipped at the tile's west edge, then placed in the world: tile 3 of 8, y 1024 of 4096 in row 2.
        assertArrayEquals(new double[] {0.375, 0.28125, 0.4375, 0.28125}, fragments[0].coords, EPS);
    }

    @Test
    public void parseRoadsSplitsALineWhereItLeavesTheTile() throws IOException {
        byte[] tile = TileFixtures.vectorTile("transportation",
                list(road("trunk", 1000, 1000, 5000, 1000, 5000, 2000, 1000, 2000)));
        RoadFragment[] fragments = roads(0, 0, 0, tile);
        assertEquals(2, fragments.length);
        double e = 4096;
        assertArrayEquals(new double[] {1000 / e, 1000 / e, 1, 1000 / e}, fragments[0].coords, EPS);
        assertArrayEquals(new double[] {1, 2000 / e, 1000 / e, 2000 / e}, fragments[1].coords, EPS);
    }

    @Test
    public void parseRoadsDropsMalformedFeaturesWholeAndRefusesBrokenTiles() throws Exception {
        List<Integer> motorway = List.of(0, 0);
        byte[] tile = raw("transportation", List.of("class"), List.of("motorway"),
                // Two fragments, then a LineTo of zero points: everything this feature added goes.
                feature(LINE, motorway, 9, 20, 20, 10, 200, 0, 9, 0, 200, 10, 200, 0, 2),
                feature(LINE, motorway, 10, 200, 0, 9, 20, 20),
                feature(LINE, List.of(0), 9, 20, 20, 10, 200, 0),
                feature(LINE, motorway, 9, 20, 20, 10, 200, 0));
        RoadFragment[] fragments = roads(0, 0, 0, tile);
        assertEquals(1, fragments.length);
        assertArrayEquals(new double[] {10 / 4096.0, 10 / 4096.0, 110 / 4096.0, 10 / 4096.0}, fragments[0].coords, EPS);

        // Unlike the settlement case, only empty input is checked against EMPTY_ROADS.
        assertSame(TileProvider.EMPTY_ROADS, TileProvider.parseRoads(0, 0, 0, new byte[0]));
        // Zoom 15 is refused for roads, though parseSettlements accepts zooms up to at least 3 and
        // refuses 31.
        assertRefused("Invalid OpenMapTiles road zoom", IllegalArgumentException.class,
                () -> TileProvider.parseRoads(15, 0, 0, tile));
        assertRefused("Road tile coordinates must be canonical XYZ", IllegalArgumentException.class,
                () -> TileProvider.parseRoads(2, 0, -1, tile));
        assertRefused("Oversized OpenMapTiles tile", IOException.class,
                () -> TileProvider.parseRoads(0, 0, 0, new byte[4194305]));
        assertRefused("Unexpected protobuf end group in OpenMapTiles tile", IOException.class,
                () -> TileProvider.parseRoads(0, 0, 0, new byte[] {0x1C}));
    }

    @Test
    public void satelliteTileFallsBackToTheNearestAncestorWithinFourLevels() throws Exception {
        int red = 0xFF0000, blue = 0x0000FF;
        // A 4 by 4 grid of blue cells with row 0, column 1 in red.
        int[][] cells = new int[4][4];
        for (int[] row : cells) Arrays.fill(row, blue);
        cells[0][1] = red;
        TileFixtures.put(folder.getRoot(), "google", 8, 129, 75, TileFixtures.png(cells));
        // The tile host property is saved before serve() so a value set outside the test can be
        // put back.
        String setting = System.getProperty("pw.gleb.hybrid.tiles");
        TileServer server = TileFixtures.serve(folder.getRoot());
        try {
            TileProvider provider = new TileProvider();
            // 517, 300 at zoom 10: zoom 9 (258, 150) is missing, zoom 8 (129, 75) holds it in cell (1, 0).
            Bitmap tile = provider.loadTileWithFallback(10, 517, 300);
            assertEquals(256, tile.getWidth());
            assertEquals(0xFF000000 | red, tile.getPixel(128, 128));
            assertEquals(0xFF000000 | red, tile.getPixel(8, 248));
            // The tile's own URL is asked first, then each ancestor nearest first, and the search
            // stops at the first one found.
            assertEquals(List.of("/google/10/517/300", "/google/9/258/150", "/google/8/129/75"), server.requests());
            // The neighbour reuses both cached ancestors, the missing one included.
            assertEquals(0xFF000000 | blue, provider.loadTileWithFallback(10, 516, 300).getPixel(128, 128));
            // Only /google/10/516/300 is new; the missing zoom-9 tile is not asked again.
            assertEquals(4, server.requests().size());
            // Only four levels up are tried, then the tile's own failure is reported.
            TileFixtures.put(folder.getRoot(), "google", 5, 3, 3, TileFixtures.png(red));
            try {
                provider.loadTileWithFallback(10, 100, 100);
                fail();
            } catch (HttpStatusException e) {
                // The error carries the zoom-10 tile's own 404, not the last ancestor's.
                assertEquals(404, e.statusCode);
            }
            // Requests from index 4 on belong to this third load alone.
            List<String> asked = server.requests().subList(4, server.requests().size());
            assertEquals(List.of("/google/10/100/100", "/google/9/50/50", "/google/8/25/25", "/google/7/12/12",
                    "/google/6/6/6"), new ArrayList<>(asked));
        } finally {
            server.close();
            // Left on the closed local server rather than unset, so nothing reaches a public host.
            if (setting != null) System.setProperty("pw.gleb.hybrid.tiles", setting);
        }
    }
}
