/*
 * Checks MapOptions.computeFlags, which derives four output bits from pairs of input flags and
 * ignores higher bits.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {
    /**
     * Sets flags on a fresh MapOptions and returns what computeFlags derives.
     */
    private static int flags(int f) {
        MapOptions options = new MapOptions();
        options.flags = f;
        return options.computeFlags();
    }

    @Test
    public void setsEachBitWhenBothPairedFlagsAreClear() {
        // Bit 0x1 pairs flags 0x9, 0x2 pairs 0x3, 0x4 pairs 0x6, 0x8 pairs 0xC.
        assertEquals(0xF, flags(0));
        assertEquals(0xC, flags(0x1));
        assertEquals(0x9, flags(0x2));
        assertEquals(0x3, flags(0x4));
        assertEquals(0x6, flags(0x8));
        // 0x5 sets 0x1 and 0x4, which between them touch every pair, so no bit is set.
        assertEquals(0x0, flags(0x5));
        // Bits above 0xF take no part, so the result matches all flags clear.
        assertEquals(0xF, flags(0xF0));
    }
}
