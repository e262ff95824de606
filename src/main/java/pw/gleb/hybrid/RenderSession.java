/*
 * Gesture session bound to a TileManager; its constructor installs a GlDrawHandler, which reaches
 * the manager through this session.
 */
package pw.gleb.hybrid;

import core.SessionConfig;
import gesture.BaseGesture;

public final class RenderSession extends BaseGesture {
    public final TileManager host;

    public RenderSession(TileManager tileManager, SessionConfig config) {
        super(config);
        host = tileManager;
        listener = new GlDrawHandler(this);
    }
}
