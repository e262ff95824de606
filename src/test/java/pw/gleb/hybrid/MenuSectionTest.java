/*
 * Checks that MenuSection.fromKey returns a section only for the exact, case-sensitive key of one
 * of the three sections, and NONE for every other input, null included.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuSectionTest {
    @Test
    public void matchesSectionKeysOnly() {
        // Each section key is its lower-case plural name.
        assertSame(MenuSection.LAYERS, MenuSection.fromKey("layers"));
        assertSame(MenuSection.OVERLAYS, MenuSection.fromKey("overlays"));
        assertSame(MenuSection.STYLES, MenuSection.fromKey("styles"));
        // Item keys, other cases, NONE's own empty key and null all give NONE.
        assertSame(MenuSection.NONE, MenuSection.fromKey("layer"));
        assertSame(MenuSection.NONE, MenuSection.fromKey("overlayCheckbox"));
        assertSame(MenuSection.NONE, MenuSection.fromKey("styleChoice"));
        assertSame(MenuSection.NONE, MenuSection.fromKey("Layers"));
        assertSame(MenuSection.NONE, MenuSection.fromKey(""));
        assertSame(MenuSection.NONE, MenuSection.fromKey(null));
    }
}
