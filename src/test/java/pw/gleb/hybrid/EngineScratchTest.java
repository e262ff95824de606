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
            int cx = (int) ((16.37 + 180) / 360 * n), cy = (int) (0.3538 * n);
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
            a.onMapSize(1080, 1920);
            a.camera.zoom = 15.3; System.out.println("MAXZ " + a.camera.maxZoom);
            a.applyCamera();
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                a.map.mapView.state.onDrawFrame(null);
            }
            System.out.println("LAYER " + layer + " valid=" + a.camera.valid + " requests=" + server.requests().size());
        }
        for (String r : server.requests()) System.out.println("REQ " + r);
        for (TileLayerSetup s : a.map.slots) {
            app.tile.TileLayer t = s.tileLayer.data;
            System.out.println("SLOT " + s.sourceName + " ready=" + t.ready + " tiles=" + t.layerTiles.size + " state=" + t.stateLabel
                + " visible=" + s.tileLayer.source.c.visible.size());
        }
        System.out.println("STATE " + a.map.stateRef.get() + " active=" + a.map.activeRequest);
        server.close();
    }
}
