// Stand-in for the map engine (modified VTM): a theme file in the app assets (VTM AssetsRenderTheme).
package v;

import android.content.res.AssetManager;

public final class a_2 extends asset.AssetStyleSource {
    public a_2(AssetManager assets, String prefix, String file) {
        super(assets, prefix, file);
    }
}
