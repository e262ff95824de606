/*
 * Copies an encoded vector tile, leaving out features that lie wholly outside the region a deeper
 * destination tile covers within the source. The constructor turns the destination's position
 * under the source into a box in the 4096-unit extent, widened by a density-scaled padding of 32
 * and one unit per side. clipTile streams the protobuf, copying fields outside layers byte for
 * byte and rebuilding each layer from its kept parts before writing it with its new length.
 */
package pw.gleb.hybrid;

import com.google.protobuf.CodedInputStream;
import display.Screen;
import geo.PointerSample;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import proto.ProtoWriter;
import app.tile.Tile;

public final class TileClipper {

    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public TileClipper(PointerSample src, PointerSample dst) {
        // (dst.x − (src.x << diff)) is the destination's column under the source, scaled by
        // UNITS_PER_PIXEL.
        int diff = dst.zoom - src.zoom;
        int unit = PointerSample.UNITS_PER_PIXEL;
        float dx = (dst.x - (src.x << diff)) * unit;
        float dy = (dst.y - (src.y << diff)) * unit;
        float padding = Screen.density() * 32f;
        // Pixels to units of the 4096 vector tile extent, shrunk by the zoom difference
        float extent = 4096f / PointerSample.UNITS_PER_PIXEL;
        // E.g. with diff 1, column 1 and no padding, x runs from 2047 to 4097: the right half of
        // the source plus one unit.
        float divisor = 1 << diff;
        minX = Math.floor((dx - padding) / divisor * extent) - 1.0;
        minY = Math.floor((dy - padding) / divisor * extent) - 1.0;
        maxX = Math.ceil((dx + PointerSample.UNITS_PER_PIXEL + padding) / divisor * extent) + 1.0;
        maxY = Math.ceil((dy + PointerSample.UNITS_PER_PIXEL + padding) / divisor * extent) + 1.0;
    }

    public static ByteArrayInputStream clipTile(byte[] data, PointerSample src, Tile dst) throws IOException {
        var clipper = new TileClipper(src, dst);
        CodedInputStream reader = CodedInputStream.newInstance(data, 0, data.length);
        var result = new ExposedByteArrayOutputStream(Math.min(data.length, 16 << 10));
        var feature = new ByteArrayOutputStream();
        ProtoWriter writer = new ProtoWriter(result);
        while (!reader.isAtEnd()) {
            int start = reader.getTotalBytesRead();
            int tag = reader.readTag();
            // Tag 26 is field 3 with length-delimited wire type, a layer.
            if (tag == 26) {
                // Layer: rewrite it without the features lying wholly outside the clip box
                int limit = reader.pushLimit(reader.readRawVarint32());
                // Holds the kept parts of this layer, since its new length must be written before
                // them.
                feature.reset();
                while (!reader.isAtEnd()) {
                    int featureStart = reader.getTotalBytesRead();
                    int featureTag = reader.readTag();
                    // Tag 18 is field 2, a feature; other layer fields such as names, keys and
                    // values are copied unchanged.
                    if (featureTag == 18) {
                        int featureLimit = reader.pushLimit(reader.readRawVarint32());
                        boolean geometrySeen = false;
                        boolean keep;
                        fields:
                        while (true) {
                            if (reader.isAtEnd()) {
                                // Reaching the end keeps a feature that had no geometry and drops
                                // one whose geometry was found outside the box.
                                keep = !geometrySeen;
                                break;
                            }
                            int fieldTag = reader.readTag();
                            // Field 4 is the geometry; other fields are skipped here and copied
                            // with the feature.
                            if (fieldTag >>> 3 != 4) {
                                if (!reader.skipField(fieldTag)) {
                                    throw new IOException("Unexpected end group in OpenMapTiles tile");
                                }
                                continue;
                            }
                            // Only the first geometry is checked as packed commands; field 4 with
                            // another wire type, or a second geometry, falls through to keep the
                            // feature.
                            if (fieldTag == 34 && !geometrySeen) {
                                int geometry = reader.pushLimit(reader.readRawVarint32());
                                long x = 0L;
                                long y = 0L;
                                int closeCount = 0;
                                long minX = Long.MAX_VALUE;
                                long minY = Long.MAX_VALUE;
                                long maxX = Long.MIN_VALUE;
                                long maxY = Long.MIN_VALUE;
                                while (true) {
                                    boolean intersects;
                                    if (reader.isAtEnd()) {
                                        intersects = false;
                                    } else {
                                        // Each command integer holds the operation in its low 3
                                        // bits and the repeat count above them.
                                        int command = reader.readRawVarint32();
                                        int op = command & 7;
                                        int n = command >>> 3;
                                        // Op 7 with count 1 closes a ring.
                                        if (op == 7 && n == 1) {
                                            // More than one ring: keep the feature unchecked
                                            if (++closeCount <= 1) {
                                                continue;
                                            }
                                            intersects = true;
                                        } else if ((op == 1 || op == 2) && n != 0 && n <= reader.getBytesUntilLimit() / 2) {
                                            for (int i = 0; i < n; ++i) {
                                                x += (long) reader.readSInt32();
                                                y += (long) reader.readSInt32();
                                                minX = Math.min(minX, x);
                                                maxX = Math.max(maxX, x);
                                                minY = Math.min(minY, y);
                                                maxY = Math.max(maxY, y);
                                            }
                                            // The bounding box of the points so far is tested, so
                                            // a line crossing the box with both ends outside still
                                            // counts; while it misses, the next command is read.
                                            if (!(minX <= clipper.maxX) || !(maxX >= clipper.minX) || !(minY <= clipper.maxY) || !(maxY >= clipper.minY)) {
                                                continue;
                                            }
                                            intersects = true;
                                        } else {
                                            // Any other command, a zero count or a count the bytes
                                            // cannot hold keeps the feature.
                                            intersects = true;
                                        }
                                    }
                                    reader.skipRawBytes(reader.getBytesUntilLimit());
                                    reader.popLimit(geometry);
                                    if (intersects) {
                                        break;
                                    }
                                    geometrySeen = true;
                                    continue fields;
                                }
                            }
                            keep = true;
                            break;
                        }
                        // Skipping the rest moves the read position to the feature's end, so the
                        // copy below takes the whole feature.
                        reader.skipRawBytes(reader.getBytesUntilLimit());
                        reader.popLimit(featureLimit);
                        if (!keep) {
                            continue;
                        }
                    } else if (!reader.skipField(featureTag)) {
                        throw new IOException("Unexpected end group in OpenMapTiles tile");
                    }
                    // Raw bytes from the field's tag to its end, so kept content is copied exactly
                    // as read.
                    feature.write(data, featureStart, reader.getTotalBytesRead() - featureStart);
                }
                reader.popLimit(limit);
                writer.writeUInt32NoTag(tag);
                writer.writeUInt32NoTag(feature.size());
                // The writer buffers, so its bytes are flushed to its output here, putting the
                // layer tag and length before the feature bytes written straight to result.
                int buffered = writer.position;
                if (buffered > 0) {
                    writer.out.write(writer.buffer, 0, buffered);
                    writer.position = 0;
                }
                feature.writeTo(result);
            } else {
                if (!reader.skipField(tag)) {
                    throw new IOException("Unexpected end group in OpenMapTiles tile");
                }
                // Fields outside layers are copied byte for byte, tag included.
                result.write(data, start, reader.getTotalBytesRead() - start);
            }
        }
        return result.toInputStream();
    }

}
