/*
 * Static helpers return the first non-blank string stored under a list of alternative tag keys,
 * and test whether text holds a code point of a given Unicode script. The key arrays list the
 * alternatives in lookup order.
 */
package pw.gleb.hybrid;

import android.icu.text.Transliterator;

import app.tile2.TileRenderer;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Picks place names from tag maps and holds the tables for spelling Latin names in Cyrillic.
 */
public final class NameUtils extends TileRenderer {

    public static final Locale TR_LOCALE = new Locale("tr");

    public static final String[] RUSSIAN_KEYS = {"name:ru", "name_ru"};
    public static final String[] ENGLISH_KEYS = {"name:en", "name_en"};
    public static final String[] LATIN_KEYS = {"name:latin", "name_latin", "name_int", "int_name"};

    /**
     * ENGLISH_SUFFIXES and RUSSIAN_SUFFIXES are parallel arrays of 22 entries each: entry i of one
     * pairs with entry i of the other, e.g. "shire" with "шир" and "ford" with "форд".
     */
    public static final String[] ENGLISH_SUFFIXES = {"borough", "chester", "shire", "field", "ford", "wood", "ton", "tch", "dge", "sh", "ch", "ph", "ck", "th", "qu", "ee", "oo", "ou", "ow", "ay", "ey", "ng"};
    public static final String[] RUSSIAN_SUFFIXES =
            {"боро", "честер", "шир", "филд", "форд", "вуд", "тон", "ч", "дж", "ш", "ч", "ф", "к", "т", "кв", "и", "у", "ау", "оу", "ей", "ей", "нг"};
    /**
     * Holds one entry per Latin letter from a to z, 26 in all, with index 0 for a; e.g. index 9
     * ("j") is "дж" and index 23 ("x") is "кс".
     */
    public static final String[] RUSSIAN_LETTERS =  {
            "а", "б", "к", "д", "е", "ф", "г", "х",
            "и", "дж", "к", "л", "м", "н", "о", "п",
            "к", "р", "с", "т", "у", "в", "у", "кс",
            "й", "з"
    };

    public final AssetSource owner;
    public Transliterator transliterator;

    public NameUtils(AssetSource osm) {
        owner = osm;
    }

    /**
     * Returns the trimmed value of the first key whose value is a non-blank string. Non-string
     * values are skipped, not converted, and the result is null when no key qualifies or keys is
     * empty.
     */
    public static String getFirstName(LinkedHashMap values, String[] keys) {
        for (String key : keys) {
            String name = trimToNull(values.get(key));
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public static boolean containsScript(String value, Character.UnicodeScript script) {
        // Steps by code point rather than by char, so a surrogate pair outside the BMP is tested
        // as one character.
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == script) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    public static String trimToNull(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String trimmed = ((String) value).trim();
        // A string of only whitespace, such as "  ", gives null, the same as a missing value.
        return trimmed.isEmpty() ? null : trimmed;
    }
}
