/*
 * Holds the state for a fling: platform thresholds read once, an OverScroller that animates the
 * fling, and a 16-entry ring of timestamped x/y samples tracked by ringHead and ringCount.
 * stopFling empties the ring and halts any running fling animation.
 */
package pw.gleb.hybrid;

import android.view.ViewConfiguration;
import android.widget.OverScroller;

public final class FlingScroller {
    public final int minFlingVelocity, maxFlingVelocity, touchSlop;
    public final OverScroller scroller;
    public final long[] sampleTimes = new long[16];
    public final double[] sampleX = new double[16], sampleY = new double[16];
    public int ringHead, ringCount;
    public long lastSampleTime;
    public double velocityX, velocityY, flingX, flingY, pendingOffset;

    public FlingScroller(HybridActivity activity) {
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        scroller = new OverScroller(activity);
    }

    public final void stopFling() {
        ringCount = 0;
        scroller.forceFinished(true);
    }
}
