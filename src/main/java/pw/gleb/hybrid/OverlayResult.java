package pw.gleb.hybrid;

/** Cached labels of one tile; labels stay null after a failed load, and the time bounds when it may be
 * requested again. */
public final class OverlayResult {
    /**
     * Only read when labels is null: a retry is allowed once a request's time reaches this value.
     */
    public long retryAt;
    public Label[] labels;
}
