package pw.gleb.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
public class EngineScratchTest {
    @Test
    public void flatMap() throws Exception {
        File root = Files.createTempDirectory("tiles").toFile();
        byte[] png = TileFixtures.png(0x336699);
        byte[] vt = TileFixtures.vectorTile("place", TileFixtures.list(TileFixtures.place(2000, 2000, "city", "Wien", 1)),
                "transportation", TileFixtures.list(TileFixtures.road("primary", 0, 0, 4000, 4000)));
        for (int z = 13; z <= 16; z++) {
            int n = 1 << z;
            int cx = (int) ((16.37 + 180) / 360 * n), cy = (int) ((1 - Math.log(Math.tan(Math.toRadians(48.21)) + 1 / Math.cos(Math.toRadians(48.21))) / Math.PI) / 2 * n);
            for (int x = cx - 4; x <= cx + 4; x++)
                for (int y = cy - 6; y <= cy + 6; y++) {
                    for (String s : new String[] {"osm", "google"}) TileFixtures.put(root, s, z, x, y, png);
                    TileFixtures.put(root, "openmaptiles", z, x, y, vt);
                }
        }
        TileServer server = TileFixtures.serve(root);
        HybridActivity a = Robolectric.buildActivity(HybridActivity.class).setup().get();
        for (String layer : new String[] {"osm", "google", "openmaptiles"}) {
            a.layer = layer;
            a.applyLayer();
            
            a.camera.zoom = 15.3; System.out.println("MAXZ " + a.camera.maxZoom);
            a.applyCamera();
            for (int i = 0; i < 40; i++) {
                try { shadowOf(Looper.getMainLooper()).idle(); } catch (NullPointerException e) { System.out.println("NPE " + e.getMessage()); }
                Thread.sleep(50);
                a.map.mapView.state.onDrawFrame(null);
            }
            System.out.println("SIZE " + a.width + "x" + a.height + " view " + a.map.mapView.getWidth() + "x" + a.map.mapView.getHeight() + " map " + a.map.mapWidth);
            System.out.println("LAYER " + layer + " valid=" + a.camera.valid + " requests=" + server.requests().size());
        }
        for (String r : server.requests()) System.out.println("REQ " + r);
        for (TileLayerSetup s : a.map.slots) {
            app.tile.TileLayer t = s.tileLayer.data;
            System.out.println("SLOT " + s.sourceName + " ready=" + t.ready + " tiles=" + t.layerTiles.size + " state=" + t.stateLabel
                + " visible=" + s.tileLayer.source.c.visible.size());
        }
        FrameKey k = a.map.stateRef.get(); System.out.println("STATE setup=" + (k.setup == null ? null : k.setup.sourceName) + " fallback=" + (k.fallback == null ? null : k.fallback.sourceName) + " key=" + k.tileKey + " active=" + a.map.activeRequest + " listeners=" + a.map.mapView.state.listeners);
        for (TileLayerSetup s : a.map.slots) for (app.tile.Tile t : s.tileLayer.source.c.visible) System.out.println("TILE " + s.sourceName + " " + t.zoom + "/" + t.x + "/" + t.y + " flags=" + t.flags + " data=" + (t.data() == null ? null : t.data().payload));
        server.close();
    }
}
