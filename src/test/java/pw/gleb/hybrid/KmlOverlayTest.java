/*
 * Tests KmlOverlay.parse on KML built in memory. The cases cover the 2 MiB size cap, DTD refusal,
 * coordinate range checks, skipping of too-short geometries, the document-wide vertex limit,
 * keeping shapes whole across the antimeridian, camera fitting and tile rendering. The kml and
 * geometry helpers assemble placemark text, and parse feeds UTF-8 bytes through a
 * ByteArrayInputStream. refusal returns the IOException message, so each test compares the exact
 * text the user sees. Parsed coordinates are world fractions: x = (lon + 180) / 360, and y is the
 * Web Mercator fraction, so 179° gives x 359/360 and the equator gives y 0.5.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlOverlayTest {
    /**
     * Tolerance for world-fraction coordinates, where one degree of longitude is 1/360.
     */
    private static final double EPS = 1e-12;

    /**
     * Puts each fragment in its own Placemark inside a single Document. With no arguments it
     * yields an empty Document.
     */
    private static String kml(String... placemarks) {
        StringBuilder s = new StringBuilder("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        for (String p : placemarks) s.append("<Placemark>").append(p).append("</Placemark>");
        return s.append("</Document></kml>").toString();
    }

    /**
     * Builds a bare geometry element of the given kind whose only child is a coordinates element
     * holding the raw text.
     */
    private static String geometry(String kind, String coordinates) {
        return "<" + kind + "><coordinates>" + coordinates + "</coordinates></" + kind + ">";
    }

    /**
     * Byte-level entry point, which the size test needs so it can control the exact byte count.
     */
    private static KmlOverlay parse(byte[] bytes) throws Exception {
        return KmlOverlay.parse(new ByteArrayInputStream(bytes));
    }

    private static KmlOverlay parse(String text) throws Exception {
        return parse(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the refusal message, or throws AssertionError naming the document if parse succeeds,
     * so an accepted document fails the test instead of being compared as null. Exceptions other
     * than IOException propagate.
     */
    private static String refusal(String text) throws Exception {
        try {
            parse(text);
        } catch (IOException e) {
            return e.getMessage();
        }
        throw new AssertionError("accepted: " + text);
    }

    @Test
    public void acceptsExactlyTwoMebibytesAndRefusesOneByteMore() throws Exception {
        // The placemark sits at the start and the closing tag at the very end, with spaces between
        // them, so the document stays well-formed at any padded length.
        byte[] head = "<kml><Placemark><Point><coordinates>1,2</coordinates></Point></Placemark>"
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = "</kml>".getBytes(StandardCharsets.UTF_8);
        // Exactly 2 * 1024 * 1024 = 2,097,152 bytes, which must still be accepted, so the limit is
        // inclusive.
        byte[] file = new byte[2 * 1024 * 1024];
        Arrays.fill(file, (byte) ' ');
        System.arraycopy(head, 0, file, 0, head.length);
        System.arraycopy(tail, 0, file, file.length - tail.length, tail.length);
        assertEquals(1, parse(file).features.size());

        byte[] over = Arrays.copyOf(file, file.length + 1);
        over[over.length - 1] = ' ';
        try {
            parse(over);
            fail();
        } catch (IOException e) {
            assertEquals("Файл больше 2 МиБ", e.getMessage());
        }
    }

    @Test
    public void refusesDtd() throws Exception {
        // The internal subset only declares an entity and never uses it; the DOCTYPE alone is
        // enough for refusal.
        String doc = "<?xml version=\"1.0\"?><!DOCTYPE kml [<!ENTITY big \"x\">]>"
                + kml(geometry("Point", "1,2"));
        assertEquals("DTD в KML не поддерживается", refusal(doc));
    }

    @Test
    public void refusesBadAndIncompleteCoordinates() throws Exception {
        // Longitude 180.5 is out of range.
        assertEquals("Недопустимые координаты", refusal(kml(geometry("Point", "180.5,10"))));
        // Only the second vertex is bad, with latitude -90.01, so every vertex is checked.
        assertEquals("Недопустимые координаты", refusal(kml(geometry("LineString", "0,0 10,-90.01"))));
        // NaN must be refused as well, although every ordered comparison with NaN is false.
        assertEquals("Недопустимые координаты", refusal(kml(geometry("Point", "NaN,0"))));
        // A vertex with only one number gets its own message, separate from the range error.
        assertEquals("Неполные координаты", refusal(kml(geometry("LineString", "0,0 10"))));
        // Limits are inclusive and a third value is ignored.
        KmlOverlay edge = parse(kml(geometry("Point", "180,-90,1200")));
        // Longitude 180 maps to x = (180 + 180) / 360 = 1.0, so the upper bound is kept, not
        // wrapped to 0.
        assertEquals(1.0, edge.minX, EPS);
        // Latitude -90 clamps to the bottom edge, y 1.0, under a looser tolerance.
        assertEquals(1.0, edge.maxY, 1e-9);
    }

    @Test
    public void refusesDocumentsWithoutUsableGeometry() throws Exception {
        // The same message covers a document with no geometry and one whose geometries are all
        // skipped, including a Point with only whitespace coordinates, which is not refused as
        // incomplete.
        String none = "В KML нет точек, линий или полигонов";
        assertEquals(none, refusal(kml("<name>empty</name>")));
        // Too short for their kind, so skipped: one vertex for a line, two for a polygon.
        assertEquals(none, refusal(kml(geometry("LineString", "10,10"), geometry("Polygon", "1,1 2,2"),
                geometry("Point", "  "))));
    }

    @Test
    public void countsVerticesOverTheWholeDocument() throws Exception {
        StringBuilder line = new StringBuilder();
        // Builds 24,000 vertices: longitudes cycle 0 to 99 and the latitude is always 1.
        for (int i = 0; i < 24000; i++) line.append(i % 100).append(",1 ");
        String full = geometry("LineString", line.toString());
        // Exactly 24,000 vertices is accepted.
        assertEquals(1, parse(kml(full)).features.size());
        // One extra Point makes 24,001, so the limit counts all features together rather than each
        // feature.
        assertEquals("Больше 24 000 координат", refusal(kml(full, geometry("Point", "0,0"))));
    }

    @Test
    public void keepsLinesAndHolesWholeAcrossTheAntimeridian() throws Exception {
        // On its own, -179° would be x 1/360. It is moved one world right to 361/360, so the line
        // spans the 2° gap instead of running round the globe.
        KmlOverlay line = parse(kml(geometry("LineString", "179,0 -179,0")));
        // Geometry type 2 is a line and 3 is a polygon. Each item is a flat array of x, y pairs.
        assertEquals(2, line.features.get(0).geometryType);
        double[] xy = line.features.get(0).items.get(0);
        assertEquals(359 / 360.0, xy[0], EPS);
        assertEquals(0.5, xy[1], EPS);
        assertEquals(361 / 360.0, xy[2], EPS);
        // The document bounds follow the shifted vertex past 1.0.
        assertEquals(361 / 360.0, line.maxX, EPS);

        // The outer ring's second vertex, -175°, becomes 365/360. The hole at -178° becomes
        // 362/360, on the same world copy as the ring.
        String outer = "175,10 -175,10 -175,-10 175,-10 175,10";
        String hole = "-178,5 -176,5 -176,-5 -178,5";
        TileBounds polygon = parse(kml("<Polygon><outerBoundaryIs><LinearRing><coordinates>" + outer
                + "</coordinates></LinearRing></outerBoundaryIs><innerBoundaryIs><LinearRing><coordinates>" + hole
                + "</coordinates></LinearRing></innerBoundaryIs></Polygon>")).features.get(0);
        assertEquals(3, polygon.geometryType);
        // items holds the outer ring first, then the hole.
        assertEquals(2, polygon.items.size());
        assertEquals(365 / 360.0, polygon.items.get(0)[2], EPS);
        assertEquals(362 / 360.0, polygon.items.get(1)[0], EPS);
        assertEquals(355 / 360.0, polygon.minX, EPS);
        assertEquals(365 / 360.0, polygon.maxX, EPS);
    }

    @Test
    public void joinsFeaturesAcrossTheAntimeridianAndFitsTheCamera() throws Exception {
        // 170° and -172° are 18° apart across the antimeridian, so the bounds join them as 350/360
        // to 368/360, a span of 0.05.
        KmlOverlay overlay = parse(kml(geometry("Point", "170,0"), geometry("Point", "-172,0")));
        assertEquals(350 / 360.0, overlay.minX, EPS);
        assertEquals(368 / 360.0, overlay.maxX, EPS);

        MapCamera camera = new MapCamera();
        overlay.fitCamera(camera, 1080, 1920);
        // The centre (350 + 368) / 2 / 360 = 359/360 maps back to 359 - 180 = 179°.
        assertEquals(179.0, camera.centerLon, 1e-9);
        assertEquals(0.0, camera.centerLat, 1e-9);
        // Span 0.05 across 1080 px at 78%: log2(1080 / 0.05 * 0.78 / 256) = log2(65.8125).
        assertEquals(Math.log(65.8125) / Math.log(2), camera.zoom, 1e-9);
        // The fitted zoom is about 6.04, and the camera is left in flat mode.
        assertTrue(camera.flat);

        // A lone point has no span, and the fitted zoom comes out at exactly 16.
        parse(kml(geometry("Point", "37.6,55.7"))).fitCamera(camera, 1080, 1920);
        assertEquals(16.0, camera.zoom, 0.0);
    }

    @Test
    public void drawsAFeatureOnTheNearestWorldCopy() throws Exception {
        // Longitude 179.9 lies at x 0.99972, just left of tile x = 0 at zoom 2; row 1 is centred on y 0.375.
        double lat = MapCamera.tileYToLatitude(0.375);
        KmlOverlay point = parse(kml(geometry("Point", "179.9," + lat)));
        // A tile with nothing to draw returns null rather than an empty bitmap.
        assertNull(point.renderTile(2, 1, 1, null));
        assertNull(point.renderTile(2, 0, 2, null));
        // Tile 0 spans x 0 to 0.25, and the copy shifted one world left falls just inside its left
        // edge.
        Bitmap tile = point.renderTile(2, 0, 1, null);
        assertNotNull(tile);
        // The dot sits at px -0.28, py 128: the 4 px teal core shows at x 2, the halo at x 4.
        assertEquals(0xff057C87, tile.getPixel(2, 128));
        assertEquals(0xffFFFFFF, tile.getPixel(4, 128));
        // Twenty pixels from the dot the tile is transparent.
        assertEquals(0, tile.getPixel(20, 128));
        // Tile 3 spans x 0.75 to 1.0 and draws the point at its own place.
        assertNotNull(point.renderTile(2, 3, 1, null));
    }
}
