/*
 * Tests MapCamera. The cases cover Web Mercator conversion and its clamping, longitude wrapping,
 * zoom-to-scale, screenToLatLon in flat and globe modes, setCenterFromTouch as its inverse, and
 * the globe/flat switch in updateValidity. That switch is tested under a fixed maxZoom and under
 * pixel-error limits, with hysteresis in both. Each test starts from a fresh camera and sets only
 * the fields it checks, so defaults supply the rest.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapCameraTest {
    private static final double EPS = 1e-9;

    @Test
    public void projectsWebMercator() {
        // The equator lies at mid-height of the square map.
        assertEquals(0.5, MapCamera.latitudeToY(0), EPS);
        // y(45°) = 0.5 - asinh(tan 45°) / 2π
        double y45 = 0.5 - Math.log(1 + Math.sqrt(2)) / (2 * Math.PI);
        assertEquals(y45, MapCamera.latitudeToY(45), EPS);
        assertEquals(45, MapCamera.tileYToLatitude(y45), EPS);
        assertEquals(-45, MapCamera.tileYToLatitude(1 - y45), EPS);
        // Clamped at the square-map limit.
        assertEquals(0, MapCamera.latitudeToY(89.9), 1e-8);
        assertEquals(1, MapCamera.latitudeToY(-90), 1e-8);
        // Longitudes wrap into [-180, 180): 190 gives -170, 180 gives -180 because the upper end
        // is excluded, and -181 gives 179.
        assertEquals(-170, MapCamera.wrapLongitude(190), 0);
        assertEquals(-180, MapCamera.wrapLongitude(180), 0);
        assertEquals(179, MapCamera.wrapLongitude(-181), 0);
        // One world is 256 px at zoom 0 and doubles with each level, so zoom 1 gives 512.
        assertEquals(512, MapCamera.zoomToScale(1), 0);
        assertEquals(8.43, MapCamera.pixelScale(1, 1000, 1024), 0.005);
    }

    @Test
    public void flatScreenPointsFollowTheCentre() {
        MapCamera camera = new MapCamera();
        camera.centerLon = 170;
        camera.centerLat = 0;
        // Zoom 2 is 1024 px per world: 256 px right of centre is 90° east, wrapped past 180.
        double[] p = camera.screenToLatLon(756, 500, 1000, 1000, true);
        assertEquals(-100, p[0], EPS);
        assertEquals(0, p[1], EPS);
        // Places the point above centre by 1024 px times the latitude's offset from the equator.
        // The float cast limits the round trip to about 1e-4°.
        double[] q = camera.screenToLatLon(500, (float) (500 - 1024 * (0.5 - MapCamera.latitudeToY(60))), 1000, 1000, true);
        assertEquals(60, q[1], 1e-4);
    }

    @Test
    public void setCenterFromTouchKeepsTheFlatPointUnderTheFinger() {
        MapCamera camera = new MapCamera();
        camera.flat = true;
        camera.zoom = 2;
        // At zoom 2 the touch is 256 px right of centre, which is 90°, so the centre moves to 100
        // - 90 = 10°. The vertical offset sets centerLat the same way.
        camera.setCenterFromTouch(new double[] {100, 30}, 756, 300, 1000, 1000);
        assertEquals(10, camera.centerLon, EPS);
        // Mapping the same pixel back must give the touched point exactly.
        double[] back = camera.screenToLatLon(756, 300, 1000, 1000, true);
        assertEquals(100, back[0], EPS);
        assertEquals(30, back[1], EPS);
    }

    @Test
    public void setCenterFromTouchKeepsTheGlobePointUnderTheFinger() {
        MapCamera camera = new MapCamera();
        camera.zoom = 4;
        // A touch at the exact screen centre makes the touched point the new centre.
        camera.setCenterFromTouch(new double[] {-40, 20}, 540, 960, 1080, 1920);
        assertEquals(-40, camera.centerLon, EPS);
        assertEquals(20, camera.centerLat, EPS);

        camera.setCenterFromTouch(new double[] {30, 45}, 700, 700, 1080, 1920);
        // Five iterations leave it within a tenth of a pixel (0.088° per px at zoom 4).
        double[] back = camera.screenToLatLon(700, 700, 1080, 1920, false);
        assertEquals(30, back[0], 0.01);
        assertEquals(45, back[1], 0.01);
        // A corner ray passing beside the globe gives no point.
        camera.zoom = 0;
        assertNull(camera.screenToLatLon(0, 0, 1080, 1920, false));
    }

    @Test
    public void switchesBetweenGlobeAndFlatWithHysteresis() {
        MapCamera camera = new MapCamera();
        // Flat mode starts at zoom 5.0 and ends only at 4.5. Between those values the previous
        // mode is kept, so 4.51 stays flat.
        camera.zoom = 4.99;
        camera.updateValidity(1080, 1920);
        assertFalse(camera.flat);
        camera.zoom = 5.0;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
        camera.zoom = 4.51;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
        camera.zoom = 4.5;
        camera.updateValidity(1080, 1920);
        assertFalse(camera.flat);
        camera.zoom = 0;
        // locked forces flat even at zoom 0.
        camera.locked = true;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
        camera.locked = false;
        // With maxZoom 0, zoom 0 is already flat, so the thresholds follow maxZoom.
        camera.maxZoom = 0;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
    }

    @Test
    public void switchesByPixelErrorWhenMaxZoomIsNegative() {
        MapCamera camera = new MapCamera();
        // A negative maxZoom turns on pixel-error limits: maxZoomFor at error 1.0 gives the zoom
        // to enter flat mode, and at error 2.0 the lower zoom to leave it.
        camera.maxZoom = -1;
        double enter = MapCamera.maxZoomFor(camera.centerLat, 1.0, 1080, 1920);
        double leave = MapCamera.maxZoomFor(camera.centerLat, 2.0, 1080, 1920);
        assertTrue(leave < enter);
        camera.zoom = (enter + leave) / 2;
        camera.updateValidity(1080, 1920);
        assertFalse(camera.flat);
        camera.zoom = enter + 0.01;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
        camera.zoom = (enter + leave) / 2;
        camera.updateValidity(1080, 1920);
        assertTrue(camera.flat);
        camera.zoom = leave - 0.01;
        camera.updateValidity(1080, 1920);
        assertFalse(camera.flat);
        // An empty viewport never meets an error limit.
        camera.zoom = 19;
        camera.updateValidity(0, 0);
        assertFalse(camera.flat);
    }
}
