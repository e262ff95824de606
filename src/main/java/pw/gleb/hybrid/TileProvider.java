/*
 * Decodes map tiles and serves tile images, with each instance tagged by an integer kind that says
 * what its payload holds. The static parsers turn vector tile protobuf bytes into either clipped
 * road fragments (kind 0) or sorted settlement labels (kind 1). Each parser reads a layer's name
 * with a probe first, and only then hands the layer to a dedicated reader. The no-argument
 * instance (kind 4) keeps a small LRU cache of shared tile tasks, and loadTileWithFallback uses it
 * to borrow and crop an ancestor tile when a requested tile is missing. Method j answers a tile
 * request from a network source, from such a cache instance, or by rendering a bitmap, and always
 * reports a status to the callback.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.LruCache;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Feature;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.GeomType;
import com.wdtinc.mapbox_vector_tile.VectorTile.Tile.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;

/**
 * Instances pair a kind with a payload whose runtime type depends on that kind, so every method
 * that casts the payload assumes the matching kind.
 */
public final class TileProvider implements P.b_2
{
    // The lowest zoom of each road class, ordered from motorway through service road.
    public static final int[] roadMinZooms = {4, 6, 7, 9, 11, 13, 15};

    /**
     * Shared empty results returned by the parsers when nothing survives decoding, so callers may
     * get these exact instances back rather than fresh ones.
     */
    public static final TileProvider EMPTY_ROADS = new TileProvider(0, new RoadFragment[0]);
    public static final TileProvider EMPTY_SETTLEMENTS =
        new TileProvider(1, new Label[0]);

    /**
     * Selects the payload type: 0 is a road fragment array, 1 a label array, 2 a
     * TileSourceProvider in j, and 4 the tile task cache; j treats any kind other than 2 as a
     * TileSourceFactory.
     */
    public final int kind;
    public final Object payload;

    public TileProvider(final int kind, final Object payload)
    {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Builds the caching instance that loadCachedTile needs; the cache holds at most 12 tasks,
     * keyed by packed zoom and coordinates, and evicts the least recently used one.
     */
    public TileProvider()
    {
        kind = 4;
        payload = new LruCache<Long, TileTask>(12);
    }

    // Cuts the child tile's part out of an ancestor bitmap and scales it back up to full size with filtering.
    public static Bitmap cropSubTile(final int delta, final int x, final int y, final Bitmap parent)
    {
        // The child's offset inside the ancestor is the low delta bits of its coordinates. For
        // delta 2, x 5 and a 256-pixel parent: count is 4 and childX is 1, so the source spans
        // pixels 64 to 128 horizontally.
        final int count = 1 << delta;
        final int width = parent.getWidth(), height = parent.getHeight();
        final int childX = x & (count - 1), childY = y & (count - 1);
        final Rect source = new Rect(childX * width / count, childY * height / count, (childX + 1) * width / count,
            (childY + 1) * height / count);
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG smooths the enlarged region instead of repeating pixels; the result
        // is always a new ARGB_8888 bitmap the size of the parent.
        new Canvas(result).drawBitmap(parent, source, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Walks the tile's top-level fields and decodes LineString features of the "transportation"
     * layer into road classes and zoom thresholds. Each geometry is clipped to the tile square and
     * the pieces are collected in a RoadBuilder. Bad zoom or coordinates throw
     * IllegalArgumentException; malformed protobuf throws IOException.
     */
    public static TileProvider parseRoads(final int z, final int x, final int y, final byte[] data) throws IOException
    {
        // Zoom must stay within 0..14 so that 1 << z gives the tile count at that zoom, against
        // which x and y are checked.
        if(z < 0 || z > 14) throw new IllegalArgumentException("Invalid OpenMapTiles road zoom");
        final int count = 1 << z;
        if(x < 0 || x >= count || y < 0 || y >= count)
            throw new IllegalArgumentException("Road tile coordinates must be canonical XYZ");
        // Rejects inputs over 4 MiB before any parsing starts.
        if(data.length > 4194304) throw new IOException("Oversized OpenMapTiles tile");
        final CodedInputStream reader = CodedInputStream.newInstance(data, 0, data.length);
        final RoadBuilder builder = new RoadBuilder(x, y, count);
        while(!reader.isAtEnd())
        {
            final int tag = reader.readTag();
            // Tag 26 is field 3 with the length-delimited wire type, which holds the layers of a
            // vector tile; every other field is skipped.
            if(tag != 26)
            {
                skipRoadField(reader, tag);
                continue;
            }
            // The outer reader skips the whole layer at once, and a separate probe reads the same
            // bytes bounded by start and length, so a layer with the wrong name costs no further
            // parsing.
            final int length = reader.readRawVarint32(), start = reader.getTotalBytesRead();
            reader.skipRawBytes(length);
            final CodedInputStream probe = CodedInputStream.newInstance(data, start, length);
            boolean transportation = false;
            while(!probe.isAtEnd())
            {
                final int probeTag = probe.readTag();
                // Tag 10 is the layer's name field; the probe stops at the first name it sees.
                if(probeTag == 10)
                {
                    transportation = "transportation".equals(probe.readString());
                    break;
                }
                skipRoadField(probe, probeTag);
            }
            if(!transportation) continue;
            final TransportationTile tile = new TransportationTile(data, start, length);
            // A layer without a class key (classIndex below zero) gives no way to classify its
            // roads, so it is skipped.
            if(!tile.transportation || tile.classIndex < 0) continue;
            final CodedInputStream layer = CodedInputStream.newInstance(tile.data, tile.start, tile.end - tile.start);
            while(!layer.isAtEnd())
            {
                final int layerTag = layer.readTag();
                // Tag 18 is a feature; pushLimit confines parseFrom to that feature's bytes and
                // popLimit restores the layer limit, so the loop resumes at the next field.
                if(layerTag != 18)
                {
                    skipRoadField(layer, layerTag);
                    continue;
                }
                final int limit = layer.pushLimit(layer.readRawVarint32());
                final Feature feature;
                try { feature = Feature.parser().parseFrom(layer); }
                catch(final InvalidProtocolBufferException exception) { throw exception.unwrapIOException(); }
                layer.popLimit(limit);
                final GeomType type = feature.getType();
                // Tags come as key and value index pairs, so a feature with an odd count is
                // dropped, just like points and polygons.
                if(type != GeomType.LINESTRING || feature.getTagsCount() % 2 != 0) continue;
                int featureClassIndex = -1, rampIndex = -1;
                // When a key appears more than once the last pair wins; rampIndex stays -1 if the
                // feature carries no ramp tag.
                for(int i = 0; i < feature.getTagsCount(); i += 2)
                {
                    final int key = feature.getTags(i);
                    if(key == tile.classIndex)
                    {
                        featureClassIndex = feature.getTags(i + 1);
                    }
                    if(key == tile.rampIndex)
                    {
                        rampIndex = feature.getTags(i + 1);
                    }
                }
                String road = tile.getValue(featureClassIndex).getStringValue();
                // The five suffix characters are cut, so "primary_link" maps to the primary class
                // and then gets the link zoom floor.
                final boolean link = road.endsWith("_link");
                if(link) road = road.substring(0, road.length() - 5);
                final int roadClass;
                switch(road)
                {
                    case "motorway": roadClass = 0; break;
                    case "trunk": roadClass = 1; break;
                    case "primary": roadClass = 2; break;
                    case "secondary": roadClass = 3; break;
                    case "tertiary": roadClass = 4; break;
                    case "minor":
                    case "residential":
                    case "unclassified":
                    case "living_street":
                    case "road": roadClass = 5; break;
                    case "service": roadClass = 6; break;
                    // Here continue leaves the switch and skips the whole feature, so unknown
                    // classes add nothing to the builder.
                    default: roadClass = -1; continue;
                }
                int minZoom = roadMinZooms[roadClass];
                // Links and ramps are drawn from zoom 10 at the lowest.
                if(link)
                {
                    minZoom = Math.max(minZoom, 10);
                }
                else
                {
                    // The ramp flag is accepted in any encoding a Value can carry: boolean true,
                    // the integer 1 in any of the three integer fields, or the string "1".
                    final Value rampValue = tile.getValue(rampIndex);
                    if(rampValue.getBoolValue() || rampValue.getIntValue() == 1L || rampValue.getSintValue() == 1L || rampValue.getUintValue() == 1L || "1".equals(rampValue.getStringValue()))
                        minZoom = Math.max(minZoom, 10);
                }
                // These snapshots let an invalid geometry be rolled back even after some of its
                // fragments were already flushed.
                final int savedFragmentIndex = builder.fragments.size(), savedVertexCount = builder.vertexCount;
                boolean valid = true;
                // Geometry is delta-encoded, so the cursor accumulates across commands in tile
                // extent units; longs keep long runs of deltas from overflowing.
                long cursorX = 0L, cursorY = 0L;
                int commandOffset = 0, point = 0;
                while(commandOffset < feature.getGeometryCount())
                {
                    final int word = feature.getGeometry(commandOffset++);
                    // The low three bits are the command id and the rest the repeat count: word 9
                    // is MoveTo with count 1, word 18 is LineTo with count 2.
                    final int id = word & 7, count2 = word >>> 3;
                    // Only single-point MoveTo and LineTo after a MoveTo are accepted.
                    if(count2 == 0 || count2 > (feature.getGeometryCount() - commandOffset) / 2 ||
                        id == 1 && count2 != 1 || id != 1 && (id != 2 || point == 0))
                    {
                        // A zero count, a count needing more parameter pairs than remain, or any
                        // other command such as ClosePath rejects the entire feature.
                        valid = false;
                        break;
                    }
                    if(id == 1)
                    {
                        // A MoveTo starts a new line, so pending vertices from the previous line
                        // are flushed as their own fragment first.
                        builder.flushFragment(tile.extent, roadClass, minZoom);
                        final int dx = feature.getGeometry(commandOffset++), dy = feature.getGeometry(commandOffset++);
                        // Zigzag decoding maps the encoded value back to a signed delta: 3 decodes
                        // to -2 and 4 to 2.
                        cursorX += (dx >>> 1) ^ -(dx & 1);
                        cursorY += (dy >>> 1) ^ -(dy & 1);
                        point = 1;
                        continue;
                    }
                    for(int pointCount = 0; pointCount < count2; pointCount++)
                    {
                        final int dx = feature.getGeometry(commandOffset++), dy = feature.getGeometry(commandOffset++);
                        final double startX = cursorX, startY = cursorY;
                        cursorX += (dx >>> 1) ^ -(dx & 1);
                        cursorY += (dy >>> 1) ^ -(dy & 1);
                        final double deltaX = cursorX - startX, deltaY = cursorY - startY;
                        // Zero-length segments add nothing and leave the pending chain untouched.
                        if(deltaX == 0.0 && deltaY == 0.0) continue;
                        // A vertical segment whose X lies outside the tile can never enter it;
                        // flushing ends the current fragment so the next visible part starts a new
                        // one.
                        if(deltaX == 0.0 && (startX < 0.0 || startX >= tile.extent))
                        {
                            builder.flushFragment(tile.extent, roadClass, minZoom);
                            continue;
                        }
                        final int side = Double.compare(deltaY, 0.0);
                        // Same test for a horizontal segment lying above or below the tile.
                        if(side == 0 && (startY < 0.0 || startY >= tile.extent))
                        {
                            builder.flushFragment(tile.extent, roadClass, minZoom);
                            continue;
                        }
                        // Clip the segment to the tile square.
                        double enter = 0.0, leave = 1.0;
                        if(deltaX != 0.0)
                        {
                            // a and b are the fractions of the segment where it crosses X 0 and X
                            // extent; enter keeps the latest entry and leave the earliest exit.
                            // With extent 4096, start X -100 and delta 200, a is 0.5, so the
                            // visible part begins halfway.
                            final double a = -startX / deltaX, b = (tile.extent - startX) / deltaX;
                            enter = Math.max(enter, Math.min(a, b));
                            leave = Math.min(leave, Math.max(a, b));
                        }
                        if(side != 0)
                        {
                            final double a = -startY / deltaY, b = (tile.extent - startY) / deltaY;
                            enter = Math.max(enter, Math.min(a, b));
                            leave = Math.min(leave, Math.max(a, b));
                        }
                        // An empty interval means the segment misses the tile entirely, which also
                        // ends the current fragment.
                        if(enter >= leave)
                        {
                            builder.flushFragment(tile.extent, roadClass, minZoom);
                            continue;
                        }
                        // Clamping to 0..extent absorbs rounding; when leave is exactly 1 the
                        // integer cursor is used so the endpoint matches the next segment's start.
                        final double x0 = Math.max(0.0, Math.min(tile.extent, startX + deltaX * enter));
                        final double y0 = Math.max(0.0, Math.min(tile.extent, startY + deltaY * enter));
                        final double x1 = Math.max(0.0, Math.min(tile.extent, leave != 1.0 ? startX + deltaX * leave : cursorX));
                        final double y1 = Math.max(0.0, Math.min(tile.extent, leave != 1.0 ? startY + deltaY * leave : cursorY));
                        // Clamping can collapse a segment to a single point, which is skipped.
                        if(x0 == x1 && y0 == y1) continue;
                        // A clipped start that differs from the last pending vertex means the line
                        // left the tile and came back, so the earlier run is flushed and a new
                        // fragment begins.
                        if(builder.pendingCoordCount > 0 &&
                            (builder.pendingCoords[builder.pendingCoordCount - 2] != x0 ||
                                builder.pendingCoords[builder.pendingCoordCount - 1] != y0))
                            builder.flushFragment(tile.extent, roadClass, minZoom);
                        // Only a fragment's first segment contributes its start point; later
                        // segments share it with the previous end.
                        if(builder.pendingCoordCount == 0) builder.addVertex(x0, y0);
                        builder.addVertex(x1, y1);
                    }
                }
                // A valid feature flushes its final run here; an invalid one drops fragments added
                // since the snapshot, resets the vertex count and discards pending coordinates.
                if(valid) builder.flushFragment(tile.extent, roadClass, minZoom);
                else
                {
                    builder.fragments.subList(savedFragmentIndex, builder.fragments.size()).clear();
                    builder.vertexCount = savedVertexCount;
                    builder.pendingCoordCount = 0;
                }
            }
        }
        // toArray with a zero-length array yields a correctly typed RoadFragment array.
        return builder.fragments.isEmpty() ? EMPTY_ROADS :
            new TileProvider(0, (RoadFragment[])builder.fragments.toArray(new RoadFragment[0]));
    }

    /**
     * skipField returns false on an end-group tag, which is treated as malformed input instead of
     * silently ending the stream.
     */
    public static void skipRoadField(final CodedInputStream reader, final int tag) throws IOException
    {
        if(!reader.skipField(tag)) throw new IOException("Unexpected protobuf end group in OpenMapTiles tile");
    }

    /**
     * Decodes point features of the "place" layer into Labels carrying a name, a sort order, a
     * minimum zoom and coordinates normalised to the unit square, then sorts them by order. Zoom
     * may reach 30 here; the size cap and coordinate checks match the road parser.
     */
    public static TileProvider parseSettlements(final int z, final int x, final int y, final byte[] data) throws IOException
    {
        if(z < 0 || z > 30) throw new IllegalArgumentException("Invalid settlement tile zoom");
        final int count = 1 << z;
        if(x < 0 || x >= count || y < 0 || y >= count)
            throw new IllegalArgumentException("Settlement tile coordinates must be canonical XYZ");
        if(data.length > 4194304) throw new IOException("Oversized OpenMapTiles tile");
        final CodedInputStream reader = CodedInputStream.newInstance(data, 0, data.length);
        final ArrayList<Label> labels = new ArrayList<>();
        while(!reader.isAtEnd())
        {
            final int layerTag = reader.readTag();
            if(layerTag != 26)
            {
                skipPlaceField(reader, layerTag);
                continue;
            }
            final int layerLength = reader.readRawVarint32(), layerStart = reader.getTotalBytesRead();
            reader.skipRawBytes(layerLength);
            final CodedInputStream probe = CodedInputStream.newInstance(data, layerStart, layerLength);
            boolean placeLayer = false;
            while(!probe.isAtEnd())
            {
                final int probeTag = probe.readTag();
                if(probeTag == 10)
                {
                    placeLayer = "place".equals(probe.readString());
                    break;
                }
                skipPlaceField(probe, probeTag);
            }
            if(!placeLayer) continue;
            final PlaceLayerReader tile = new PlaceLayerReader(data, layerStart, layerLength);
            // A place layer with no key mapped to the class tag cannot be classified, so it is
            // skipped.
            if(!tile.placeLayer || !tile.placesByKey.containsValue(NameTag.CLASS)) continue;
            final CodedInputStream layer = CodedInputStream.newInstance(tile.data, tile.start, tile.end - tile.start);
            // Holds one value index per NameTag, reused across features and reset to -1 for each
            // one.
            final int[] tags = new int[NameTag.VALUES.length];
            while(!layer.isAtEnd())
            {
                final int featureTag = layer.readTag();
                if(featureTag != 18)
                {
                    skipPlaceField(layer, featureTag);
                    continue;
                }
                final int limit = layer.pushLimit(layer.readRawVarint32());
                final Feature feature;
                try { feature = Feature.parser().parseFrom(layer); }
                catch(final InvalidProtocolBufferException exception) { throw exception.unwrapIOException(); }
                layer.popLimit(limit);
                final GeomType type = feature.getType();
                // A usable point needs the command word plus at least one coordinate pair, and
                // tags that pair up.
                if(type != GeomType.POINT || feature.getGeometryCount() < 3 || feature.getTagsCount() % 2 != 0) continue;
                final int countWord = feature.getGeometry(0), count2 = countWord >>> 3;
                // The first word must be MoveTo with a count that exactly matches the remaining
                // integers: a count of 2 requires 5 geometry integers in all.
                if((countWord & 7) != 1 || count2 != (feature.getGeometryCount() - 1) / 2 || count2 * 2 + 1 != feature.getGeometryCount())
                    continue;
                Arrays.fill(tags, -1);
                boolean valid = true;
                for(int i = 0; i < feature.getTagsCount(); i += 2)
                {
                    final int nameTag = feature.getTags(i);
                    final int valueIndex = feature.getTags(i + 1);
                    // Any key or value index outside the layer's tables rejects the whole feature
                    // rather than reading past them.
                    if(nameTag < 0 || nameTag >= tile.keyCount ||
                        valueIndex < 0 || valueIndex >= tile.valueCount)
                    {
                        valid = false;
                        break;
                    }
                    final NameTag required = tile.placesByKey.get(nameTag);
                    // Keys without a NameTag mapping are ignored; for repeated keys the last value
                    // index wins.
                    if(required != null) tags[required.ordinal()] = valueIndex;
                }
                if(!valid) continue;
                final int place;
                switch(tile.decodeValue(tags[NameTag.CLASS.ordinal()]).getStringValue())
                {
                    case "city": place = 0; break;
                    case "town": place = 1; break;
                    case "village": place = 2; break;
                    case "hamlet": place = 3; break;
                    case "isolated_dwelling": place = 4; break;
                    // Any other place class leaves the switch with continue and skips the feature.
                    default: place = -1; continue;
                }
                String labelName = "";
                // Names are tried in NameTag declaration order from RUSSIAN through
                // LEGACY_ENGLISH, keeping the first that is non-empty after trimming.
                for(int tagIndex = NameTag.RUSSIAN.ordinal(); tagIndex <= NameTag.LEGACY_ENGLISH.ordinal(); tagIndex++)
                {
                    if(tags[tagIndex] >= 0) labelName = tile.decodeValue(tags[tagIndex]).getStringValue().trim();
                    if(!labelName.isEmpty()) break;
                }
                if(labelName.isEmpty()) continue;
                // Rank defaults to 1023, and the first numeric field present wins, checked in
                // sint, int, uint order; an unparsable string also yields 1023.
                long rank = 1023L;
                final Value rankValue = tile.decodeValue(tags[NameTag.RANK.ordinal()]);
                if(rankValue.hasSintValue()) rank = rankValue.getSintValue();
                else if(rankValue.hasIntValue()) rank = rankValue.getIntValue();
                else if(rankValue.hasUintValue()) rank = rankValue.getUintValue();
                else if(rankValue.hasStringValue())
                {
                    try { rank = Long.parseLong(rankValue.getStringValue().trim()); }
                    catch(final NumberFormatException ignored) { rank = 1023L; }
                }
                // Negative ranks count as missing and large ones are capped, keeping rank in
                // 0..1023 so it stays below the 1024 step between place classes.
                if(rank < 0L) rank = 1023L;
                rank = Math.min(rank, 1023L);
                // Sorts by class first and rank second: a town of rank 5 gets 1 * 1024 + 5 = 1029,
                // after every city.
                final int order = place * 1024 + (int)rank;
                // Cities appear at lower zooms the lower their rank; other places by class.
                final int minimumZoom;
                // Non-city classes get zooms 8, 10, 12 and 14 for town, village, hamlet and
                // isolated dwelling; a city of rank 4 appears from zoom 5.
                if(place != 0) minimumZoom = place * 2 + 6;
                else minimumZoom = rank <= 2 ? 3 : rank <= 3 ? 4 : rank <= 6 ? 5 : rank <= 10 ? 6 : 7;
                long px = 0L, py = 0L;
                // A multipoint feature yields one label per point, each position a running sum of
                // zigzag-decoded deltas.
                for(int i = 1; i < feature.getGeometryCount(); i += 2)
                {
                    final int dxWord = feature.getGeometry(i), dyWord = feature.getGeometry(i + 1);
                    px += (dxWord >>> 1) ^ -(dxWord & 1);
                    py += (dyWord >>> 1) ^ -(dyWord & 1);
                    // Points outside the tile are skipped but still move the cursor, since later
                    // deltas are relative to them.
                    if(px < 0L || px >= tile.extent || py < 0L || py >= tile.extent) continue;
                    // Limits a tile to 4096 labels by failing the whole tile.
                    if(labels.size() == 4096) throw new IOException("Too many settlements in OpenMapTiles tile");
                    // Positions become fractions of the world: at zoom 1, tile x 1 and a point
                    // halfway across, (1 + 0.5) / 2 gives 0.75.
                    labels.add(new Label(labelName, order, minimumZoom, (x + (double)px / tile.extent) / count,
                        (y + (double)py / tile.extent) / count));
                }
            }
        }
        if(labels.isEmpty()) return EMPTY_SETTLEMENTS;
        // List.sort is stable, so labels with equal order keep their decoding order.
        labels.sort(Comparator.comparingInt(item -> item.order));
        return new TileProvider(1, labels.toArray(new Label[0]));
    }

    public static void skipPlaceField(final CodedInputStream reader, final int tag) throws IOException
    {
        if(!reader.skipField(tag)) throw new IOException("Unexpected protobuf end group in OpenMapTiles tile");
    }

    /**
     * Decides whether a failure means the tile does not exist, which permits falling back to an
     * ancestor; statuses 404, 410 and 502 count, other statuses do not. The exact class test means
     * subclasses such as InterruptedIOException never count as missing.
     */
    public static boolean isMissingTile(final IOException exception)
    {
        if(exception instanceof HttpStatusException)
        {
            final int code = ((HttpStatusException)exception).statusCode;
            return code == 404 || code == 410 || code == 502;
        }
        // A plain IOException counts as a missing tile as well.
        return exception.getClass() == IOException.class;
    }

    /**
     * Loads a tile through a shared TileTask so concurrent requests for the same tile do one load;
     * it must run on the kind 4 instance, whose payload is the cache.
     */
    public Bitmap loadCachedTile(final int z, final int x, final int y) throws IOException
    {
        // Packs zoom, x and y into one key with 20 bits each for x and y: z 3, x 5, y 2 gives 3 <<
        // 40 | 5 << 20 | 2.
        final long key = ((long)z << 40) | ((long)x << 20) | y;
        final TileTask task;
        final boolean ownTask;
        synchronized(((LruCache<Long, TileTask>)payload))
        {
            final TileTask cached = ((LruCache<Long, TileTask>)payload).get(key);
            // A cached task is reused unless it failed at least 30 seconds ago, when it is
            // replaced and retried; a task that failed more recently keeps returning its failure.
            ownTask = cached == null || cached.failedAt != 0L && SystemClock.elapsedRealtime() - cached.failedAt >= 30_000L;
            if(ownTask)
            {
                // Other callers for the same tile wait on this task's future instead of loading it again.
                task = new TileTask(z, x, y);
                ((LruCache<Long, TileTask>)payload).put(key, task);
            }
            else task = cached;
        }
        // The creating thread runs the task outside the lock, so loads of other tiles are not held
        // up meanwhile.
        if(ownTask) task.task.run();
        try { return (Bitmap)task.task.get(); }
        catch(final InterruptedException exception) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        catch(final ExecutionException exception)
        {
            // IOExceptions and Errors are rethrown unchanged, so isMissingTile still sees the
            // original exception class; anything else is wrapped.
            final Throwable cause = exception.getCause();
            if(cause instanceof IOException) throw (IOException)cause;
            if(cause instanceof Error) throw (Error)cause;
            throw new IOException("Satellite ancestor", cause);
        }
    }

    /**
     * Fetches and decodes the tile from a fixed source name; only a missing-tile failure starts
     * the ancestor search, and other errors propagate.
     */
    public Bitmap loadTileWithFallback(final int z, final int x, final int y) throws IOException
    {
        try
        {
            return TileFetcher.decodeTile(TileFetcher.fetchTile("google", z, x, y));
        }
        catch(final IOException primary)
        {
            if(!TileProvider.isMissingTile(primary)) throw primary;
            // Fall back to at most four ancestor zoom levels.
            for(int candidateZoom = z - 1; candidateZoom >= Math.max(0, z - 4); candidateZoom--)
            {
                // Checking interruption between attempts ends the walk promptly once the caller
                // gives up.
                if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                final Bitmap parent;
                // Shifting by the zoom difference selects the covering ancestor: from zoom 10 and
                // x 600, the zoom 9 ancestor has x 300 and the zoom 8 one x 150.
                try { parent = loadCachedTile(candidateZoom, x >> (z - candidateZoom), y >> (z - candidateZoom)); }
                catch(final IOException missingAncestor)
                {
                    // A missing ancestor moves on to the next coarser zoom; if none of up to four
                    // exists, the original failure is thrown.
                    if(TileProvider.isMissingTile(missingAncestor)) continue;
                    throw missingAncestor;
                }
                return TileProvider.cropSubTile(z - candidateZoom, x, y, parent);
            }
            throw primary;
        }
    }

    /**
     * Handles a tile request and always ends by passing a status to callback.h; result starts at 2
     * and becomes 1 once data has been handed to callback.e.
     */
    @Override
    public void j(final B.g_2 tile, final B.k_2 callback)
    {
        int result = 2;
        switch(kind)
        {
            case 2:
            {
                final TileSourceProvider sourceProvider = (TileSourceProvider)payload;
                final TileManager owner = sourceProvider.manager;
                final String source = sourceProvider.sourceName;
                try
                {
                    // With a cacheSource set, the bitmap comes from loadTileWithFallback on that
                    // instance; otherwise raw bytes are fetched from the named source, and an
                    // empty array leaves result at 2.
                    final TileProvider cacheSource = sourceProvider.cacheSource;
                    if(cacheSource != null)
                    {
                        callback.e(new s.a_2(cacheSource.loadTileWithFallback(tile.c, tile.a, tile.b)));
                        result = 1;
                    }
                    else
                    {
                        final byte[] data = TileFetcher.fetchTile(source, tile.c, tile.a, tile.b);
                        if(data.length != 0)
                        {
                            callback.e(new s.a_2(new ByteArrayInputStream(data)));
                            result = 1;
                        }
                    }
                    // Counts each completed load, including empty responses; on any exception
                    // owner.handleError picks the status instead, and finally reports it either
                    // way.
                    owner.tilesLoaded.incrementAndGet();
                }
                catch(final Exception exception) { result = owner.handleError(source, exception); }
                finally { callback.h(result); }
                break;
            }
            default:
            {
                // Renders the tile locally; a null bitmap passes nothing to callback.e but still
                // reports status 1.
                final TileSourceFactory source = (TileSourceFactory)payload;
                final Bitmap bitmap = source.source.renderTile(tile.c, tile.a, tile.b, null);
                if(bitmap != null) callback.e(new s.a_2(bitmap));
                callback.h(1);
                break;
            }
        }
    }
}
