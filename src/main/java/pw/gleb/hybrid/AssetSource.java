/*
 * Holds an AssetManager and a volatile byte array, null until assigned.
 */
package pw.gleb.hybrid;

import android.content.res.AssetManager;

public final class AssetSource {
    public final AssetManager assets; public volatile byte[] data;
    public AssetSource(AssetManager assets) { this.assets = assets; }
}
