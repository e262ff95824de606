/*
 * Scans one encoded vector tile layer once. It keeps the name check, the positions of the "class"
 * and "ramp" keys, the extent and the byte offset of each value, without parsing the values.
 * getValue later parses one value at its offset and memoizes it by index.
 */
package pw.gleb.hybrid;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/** OpenMapTiles layer that records value offsets up front and decodes values on demand. */
public final class TransportationTile {
  public final HashMap cache = new HashMap();
  /**
   * The array is kept by reference; start and end are absolute indices into it.
   */
  public final byte[] data;
  public final int end;
  public final int start;
  /**
   * Starts with room for 32 value offsets and doubles when full, e.g. 32 to 64.
   */
  public int[] valueOffsets = new int[32];
  public int valueCount;
  /**
   * Both stay -1 when the key is absent.
   */
  public int classIndex = -1;
  public int rampIndex = -1;
  public int extent = 4096;
  public boolean transportation = true;

  public TransportationTile(byte[] data, int offset, int length) throws IOException {
    this.data = data;
    start = offset;
    end = offset + length;
    // Counts key entries, so the class and ramp indexes are positions in the key list.
    int fieldIndex = 0;
    CodedInputStream r = CodedInputStream.newInstance(data, offset, end - offset);
    while (!r.isAtEnd()) {
      int tag = r.readTag();
      // Protobuf tags are field << 3 | wire type: 10, 26 and 34 are fields 1, 3 and 4,
      // length-delimited, and 40 is field 5, varint.
      if (tag == 10) {
        String name = r.readString();
        transportation = "transportation".equals(name);
      } else if (tag == 26) {
        // attribute keys: remember where "class" and "ramp" sit
        String name = r.readString();
        if ("class".equals(name)) classIndex = fieldIndex;
        if ("ramp".equals(name)) rampIndex = fieldIndex;
        fieldIndex++;
      } else if (tag == 34) {
        if (valueCount == valueOffsets.length) {
          valueOffsets = Arrays.copyOf(valueOffsets, valueCount * 2);
        }
        // Stream positions are relative to offset, so offset is added; the recorded spot is the
        // value's length prefix.
        valueOffsets[valueCount++] = offset + r.getTotalBytesRead();
        TileProvider.skipRoadField(r, tag);
      } else if (tag == 40) {
        extent = r.readInt32();
      } else {
        TileProvider.skipRoadField(r, tag);
      }
    }
    // A zero or negative extent rejects the layer.
    if (extent <= 0) {
      throw new IOException("Invalid OpenMapTiles transportation extent");
    }
  }

  public Value getValue(int index) throws IOException {
    // An out-of-range index, including -1 from an absent key, gives the default Value.
    if (index < 0 || index >= valueCount) return Value.getDefaultInstance();
    Integer key = Integer.valueOf(index);
    Value cached = (Value) cache.get(key);
    if (cached != null) return cached;
    int valueStart = valueOffsets[index];
    CodedInputStream r = CodedInputStream.newInstance(data, valueStart, end - valueStart);
    // The value starts with its length; the limit stops parsing at its end.
    r.pushLimit(r.readInt32());
    try {
      Value parsed = Value.parser().parseFrom(r);
      cache.put(key, parsed);
      return parsed;
    } catch (InvalidProtocolBufferException e) {
      // Reports the underlying IOException when there is one.
      throw e.unwrapIOException();
    }
  }
}
