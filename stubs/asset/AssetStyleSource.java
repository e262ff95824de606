// Stand-in for the map engine (modified VTM): a theme file in the app assets (VTM AssetsRenderTheme).
package asset;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetStyleSource {
    public final AssetManager assets;
    public final String path;

    public AssetStyleSource(AssetManager assets, String prefix, String file) {
        this.assets = assets;
        this.path = prefix + file;
    }

    public final InputStream open() throws IOException {
        return assets.open(path);
    }
}
