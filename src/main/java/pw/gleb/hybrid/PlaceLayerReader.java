/*
 * Parses one vector-tile layer message in a single constructor pass, noting whether its name is
 * "place", its extent, which key positions are known name tags and where each value starts, while
 * skipping features. decodeValue later parses a value from its recorded offset and caches it by
 * index. All stored offsets are absolute positions into the shared data array.
 */
package pw.gleb.hybrid;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

// Byte-backed view over an OpenMapTiles layer. Keys are matched against the known name
// tags up front; value offsets are indexed and each value is decoded on demand.
public final class PlaceLayerReader {
    public final byte[] data;
    public final int start;
    public final int end;
    public final HashMap<Integer, NameTag> placesByKey = new HashMap<>();
    public final HashMap<Integer, Value> valueCache = new HashMap<>();
    /**
     * Grows by doubling; only the first valueCount entries are filled.
     */
    public int[] valueOffsets = new int[32];
    public int valueCount;
    public int extent = 4096;
    /**
     * Stays true unless a name field other than "place" is read; with several name fields the last
     * one wins.
     */
    public boolean placeLayer = true;
    public int keyCount;

    public PlaceLayerReader(byte[] data, int offset, int length) throws IOException {
        this.data = data;
        this.start = offset;
        this.end = offset + length;
        CodedInputStream in = CodedInputStream.newInstance(data, offset, length);
        int parsed = 0;
        while (!in.isAtEnd()) {
            // A protobuf tag combines field number and wire type: 10, 18, 26, 34 and 40 are fields
            // 1 to 5 of the vector tile layer message, namely name, features, keys, values and
            // extent.
            int tag = in.readTag();
            switch (tag) {
                case 10:
                    placeLayer = "place".equals(in.readString());
                    break;
                case 18:
                    // Features are only counted and skipped, and more than 4096 of them fail the
                    // whole layer.
                    if (++parsed > 4096) {
                        throw new IOException("Too many OpenMapTiles place features");
                    }
                    TileProvider.skipPlaceField(in, tag);
                    break;
                case 26: {
                    int keyLength = in.readRawVarint32();
                    // Taken after the length prefix, so it points at the key bytes;
                    // getTotalBytesRead counts from offset, hence + start.
                    int keyStart = in.getTotalBytesRead() + start;
                    in.skipRawBytes(keyLength);
                    for (NameTag tagValue : NameTag.VALUES) {
                        if (tagValue.asciiBytes.length == keyLength && matchesAt(tagValue.asciiBytes, data, keyStart, keyLength)) {
                            placesByKey.put(keyCount, tagValue);
                            break;
                        }
                    }
                    // keyCount advances for every key, matched or not, so placesByKey indices line
                    // up with the key indices features refer to.
                    keyCount++;
                    break;
                }
                case 34:
                    if (valueCount == valueOffsets.length) {
                        valueOffsets = Arrays.copyOf(valueOffsets, valueCount * 2);
                    }
                    // Recorded before skipping, so the offset points at the value's length prefix,
                    // which decodeValue reads back.
                    valueOffsets[valueCount++] = in.getTotalBytesRead() + start;
                    TileProvider.skipPlaceField(in, tag);
                    break;
                case 40:
                    extent = in.readRawVarint32();
                    break;
                default:
                    TileProvider.skipPlaceField(in, tag);
                    break;
            }
        }
        // The extent must be positive.
        if (extent <= 0) {
            throw new IOException("Invalid OpenMapTiles place extent");
        }
    }

    /**
     * Callers compare lengths first; only length bytes are checked.
     */
    private static boolean matchesAt(byte[] pattern, byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (pattern[i] != data[offset + i]) {
                return false;
            }
        }
        return true;
    }

    public final Value decodeValue(int index) throws IOException {
        // A negative index returns the default Value instead of reading any bytes.
        if (index < 0) return Value.getDefaultInstance();
        Value value = valueCache.get(index);
        if (value == null) {
            int offset = valueOffsets[index];
            CodedInputStream in = CodedInputStream.newInstance(data, offset, end - offset);
            int length = in.readRawVarint32();
            // pushLimit stops parsing at the end of this value, so the following value's bytes are
            // not consumed.
            in.pushLimit(length);
            try {
                value = Value.parser().parseFrom(in);
            } catch (InvalidProtocolBufferException e) {
                // Parse errors are rethrown as the underlying IOException when one caused them,
                // otherwise as themselves.
                throw e.unwrapIOException();
            }
            // Each index is parsed at most once; later calls return the cached object.
            valueCache.put(index, value);
        }
        return value;
    }
}
