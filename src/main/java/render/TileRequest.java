package render;

import pw.gleb.hybrid.RenderRequest;

/** The labels SatelliteOverlay last drew: the request and how many labels it placed. */
public final class TileRequest {
    public final RenderRequest request;
    public final int labelCount;
    public final int kind;

    public TileRequest(RenderRequest request, int labelCount, int kind) {
        this.request = request;
        this.labelCount = labelCount;
        this.kind = kind;
    }
}
