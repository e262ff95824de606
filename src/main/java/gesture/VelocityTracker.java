/*
 * Keeps the last 32 movement deltas and time gaps in ring buffers, newest at index, and turns the
 * x or y deltas into a speed.
 */
package gesture;

public final class VelocityTracker
{
    static final int NUM_SAMPLES = 32;

    public final float[] xDeltas;
    public final float[] yDeltas;
    public final int[] timeDeltas;
    public int index;

    public float lastX;
    public float lastY;
    public long  lastTime;
    public int   sampleCount;

    public VelocityTracker()
    {
        xDeltas = new float[NUM_SAMPLES];
        yDeltas = new float[NUM_SAMPLES];
        timeDeltas = new int[NUM_SAMPLES];
    }

    public final float calculateVelocity(final float[] samples)
    {
        // More than 32 added samples still only count as 32.
        sampleCount = Math.min(NUM_SAMPLES, sampleCount);

        double weightSum = 0.0f;
        double weighted  = 0.0f;

        // Walks from the newest sample towards older ones until about 200 ms are covered.
        for (int i = 0; i < sampleCount; ++i) {
            final int j = (index + i) % NUM_SAMPLES;
            final float weight = timeDeltas[j];

            // The newest sample always counts, even when its gap alone exceeds 200.
            if (i > 0 && weight + weightSum > 200)
                break;

            weightSum += weight;
            // Summing the deltas weights each sample's own velocity by its time delta.
            weighted += samples[j];
        }
        if (weightSum == 0.0f)
            return 0.0f;

        // Distance per unit time, scaled by 1000: deltas 3 and 5 over gaps 8 and 8 give 8 * 1000 /
        // 16 = 500.
        return (float)(weighted * 1000.0f / weightSum);
    }

    public final void addSample(final float x, final float y, final long time)
    {
        // A repeated timestamp is ignored, so no stored sample has a zero gap.
        if (time == lastTime)
            return;

        // index steps backwards, so reading forwards from it goes from newest to oldest.
        if (--index < 0)
            index = NUM_SAMPLES - 1;

        xDeltas[index] = x - lastX;
        yDeltas[index] = y - lastY;

        timeDeltas[index] = (int)(time - lastTime);

        lastTime = time;
        lastX = x;
        lastY = y;

        sampleCount++;
    }

    @Override
    public final String toString()
    {
        return "VelocityX: " + calculateVelocity(xDeltas) + "\tVelocityY: " + calculateVelocity(yDeltas)+ "\tNumSamples: " + sampleCount;
    }
}
