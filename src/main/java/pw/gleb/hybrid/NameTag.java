package pw.gleb.hybrid;

import java.nio.charset.StandardCharsets;

/**
 * Tag keys, each kept as its ASCII bytes.
 */
public enum NameTag {
    CLASS("class"),
    RUSSIAN("name:ru"),
    NAME("name"),
    LATIN("name:latin"),
    ENGLISH("name:en"),
    LEGACY_ENGLISH("name_en"),
    RANK("rank");

    /** Cached result of {@link #values()}, which returns a new array on each call. */
    public static final NameTag[] VALUES = values();

    public final byte[] asciiBytes;

    NameTag(String text) {
        // Every current key is plain ASCII. Any non-ASCII character would be encoded as '?'.
        this.asciiBytes = text.getBytes(StandardCharsets.US_ASCII);
    }
}
