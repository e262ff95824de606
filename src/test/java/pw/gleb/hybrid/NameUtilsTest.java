/*
 * Renders a one-point "place" vector tile through NameUtils.renderTile and reads back the name tag
 * it emits, checking how names become Cyrillic. The name helper projects a lon/lat onto zoom 10
 * and finds the tile and the point's position inside its 4096-unit extent. It encodes the point
 * with its tags through TileFixtures.vectorTile and catches the name tag in a TileSink. The
 * location matters, because the country under the point decides whether Turkish or English rules
 * apply.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;

import app.geo.GeometryShape;
import app.output.OutputTarget;
import app.pipeline.TileSink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Place names as app.tile2.TileRenderer writes them for the vector map, through NameUtils. */
@RunWith(RobolectricTestRunner.class)
public class NameUtilsTest {
    /**
     * Reference points that pick the rule set: one in neither a Turkish nor an English country,
     * one Turkish and one English.
     */
    private static final double[] BERLIN = {13.4, 52.5}, ANKARA = {32.85, 39.93}, LONDON = {-0.13, 51.51};

    /**
     * NameUtils loads its tables from the app assets.
     */
    private final NameUtils names = new NameUtils(new AssetSource(RuntimeEnvironment.getApplication().getAssets()));

    /** Renders one place-layer point at lon/lat on a zoom 10 tile and returns its name tag. */
    private String name(double[] lonLat, Object... tags) throws IOException {
        // Zoom 10 has 1 << 10 = 1024 tiles per side.
        int n = 1 << 10;
        // Positions in tile units at zoom 10. For Berlin, (13.4 + 180) / 360 * 1024 = 550.12, so
        // the tile x is 550 and the point sits 0.12 * 4096 = 491 units in.
        double wx = (lonLat[0] + 180) / 360 * n, wy = MapCamera.latitudeToY(lonLat[1]) * n;
        int x = (int) wx, y = (int) wy;
        Geometry point = TileFixtures.GEOMETRY.createPoint(new Coordinate((int) ((wx - x) * 4096), (int) ((wy - y) * 4096)));
        Map<String, Object> map = new LinkedHashMap<>();
        // Tags alternate key and value, and the LinkedHashMap keeps them in the given order in the
        // encoded feature.
        for (int i = 0; i < tags.length; i += 2) map.put((String) tags[i], tags[i + 1]);
        point.setUserData(map);
        // A one-element array lets the anonymous sink store the result. It stays null if no name
        // tag is emitted.
        String[] out = new String[1];
        TileSink sink = new TileSink() {
            @Override
            public void processGeometry(GeometryShape shape) {
                // If several name tags are emitted, the last one wins.
                for (int i = 0; i < shape.tags.size; i++)
                    if ("name".equals(shape.tags.items[i].key)) out[0] = shape.tags.items[i].value;
            }

            @Override
            public void setSize(int status) {
            }

            @Override
            public void writeTo(OutputTarget output) {
            }
        };
        byte[] tile = TileFixtures.vectorTile("place", TileFixtures.list(point));
        // The tile coordinates match the ones the point was projected into, so NameUtils sees the
        // same location the test chose.
        names.renderTile(new y.g_2(x, y, (byte) 10), new app.tile.TileDecoder(sink), new ByteArrayInputStream(tile));
        return out[0];
    }

    @Test
    public void keepsCyrillicNamesAndLeavesOtherPlacesAlone() throws IOException {
        // A Cyrillic name:ru is preferred to the Latin default name.
        assertEquals("Москва", name(BERLIN, "class", "city", "name", "Moscow", "name:ru", "Москва"));
        // A Latin-only Russian name gives way to the default name.
        assertEquals("Москва", name(BERLIN, "class", "city", "name:ru", "Moskva", "name", "Москва"));
        // A suburb keeps its default Latin name even when a Cyrillic name:ru exists.
        assertEquals("Arbat", name(BERLIN, "class", "suburb", "name", "Arbat", "name:ru", "Арбат"));
    }

    @Test
    public void spellsLatinLetterByLetterWithoutAccents() throws IOException {
        assertEquals("Берлин", name(BERLIN, "class", "city", "name", "Berlin"));
        // Letters with diacritics are spelled as their base letters before transliteration.
        assertEquals("Лодз", name(BERLIN, "class", "city", "name", "Łódź"));
    }

    @Test
    public void appliesTurkishRulesByCountryLettersOrTurkishOnlyName() throws IOException {
        // Both names are spelled by Turkish rules because the point lies in Turkey.
        assertEquals("Эдирне", name(ANKARA, "class", "town", "name", "Edirne"));
        assertEquals("Ялова", name(ANKARA, "class", "town", "name", "Yalova"));
        // At the non-Turkish point, the Turkish-only letters ğ and ı still select Turkish rules.
        assertEquals("Ыгдыр", name(BERLIN, "class", "town", "name", "Iğdır"));
        // Having only a name:tr tag also selects Turkish rules.
        assertEquals("Карс", name(BERLIN, "class", "town", "name:tr", "Kars"));
    }

    @Test
    public void appliesEnglishRulesAndThePronunciationTable() throws IOException {
        assertEquals("Ашфорд", name(LONDON, "class", "town", "name", "Ashford"));
        // These spellings come from the pronunciation table, not from letter rules, and capitals
        // stay capitals.
        assertEquals("Лим", name(LONDON, "class", "town", "name", "Lyme"));
        assertEquals("Нью Оксфорд", name(LONDON, "class", "town", "name", "New Oxford"));
        assertEquals("НЬЮ ЙОРК", name(LONDON, "class", "town", "name", "NEW YORK"));
        // Outside English countries the table is not used.
        assertEquals("Неукастле", name(BERLIN, "class", "town", "name", "Newcastle"));
        // A name in another script falls back to the English name under English rules.
        assertEquals("Беиджинг", name(new double[] {116.4, 39.9}, "class", "city", "name", "北京", "name:en", "Beijing"));
    }
}
