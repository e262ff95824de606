/*
 * Serves several unrelated roles, chosen by the constructor and recorded in kind. Kind 0 is a
 * quadtree: target is the root node and data heads a list of spare nodes. Kind 1 routes field
 * accessors through an M1 invoker, and kind 2 records which ordinates a tile supplies. Kind 3
 * loads tile bytes from the TileManager loader and renders them through a kind 6 instance, which
 * passes geometry on to a sink and splits point sets into single points inside the tile. Kind 5
 * parses settlements or roads into shapes for the task; decodeTile treats every kind other than 3
 * as kind 5.
 */
package app.tile;

import android.graphics.SurfaceTexture;

import app.content.TileContent;
import app.content.TileData;
import app.geo.GeometryShape;
import app.geo.PointerSample;
import app.geo.Tag;
import app.output.OutputTarget;
import app.pipeline.SubTileSink;
import app.pipeline.TileSink;
import app.pipeline.TileSource;
import app.tile2.TileRenderer;
import app.util.GrowableArray;

import b.F1;
import b.I1;
import b.M1;
import b.U1;

import java.io.ByteArrayInputStream;
import java.util.AbstractCollection;
import java.util.EnumSet;
import java.util.List;

import pw.gleb.hybrid.Label;
import pw.gleb.hybrid.NameUtils;
import pw.gleb.hybrid.PlaceFilter;
import pw.gleb.hybrid.RendererFactory;
import pw.gleb.hybrid.RoadFragment;
import pw.gleb.hybrid.TileCache;
import pw.gleb.hybrid.TileClipper;
import pw.gleb.hybrid.TileManager;
import pw.gleb.hybrid.TileProvider;

/**
 * Methods cast target and data to the types their role stored, so calling a method that belongs to
 * another role can fail with a ClassCastException.
 */
public class TileDecoder implements I1, model.Renderer, TileSink {

    // Tells which constructor built this instance and so what target and data hold.
    public final int kind;
    public final Object target;
    /**
     * Not final because the quadtree role pops spare nodes from it in getOrCreateNode; the list is
     * linked through each node's parent field and starts empty.
     */
    public Object data;

    /**
     * Kind 6 wraps a sink; data is a scratch shape that is reused for every single point emitted
     * by processGeometry.
     */
    public TileDecoder(TileSink listener) {
        this.kind = 6;
        this.data = new GeometryShape(0);
        this.target = listener;
    }

    /**
     * Kind 0 builds a root whose parent is itself and whose quadrant is -1, so no child position
     * can be mistaken for the root.
     */
    public TileDecoder() {
        this.kind = 0;
        QuadNode root = new QuadNode();
        root.count = 0;
        this.target = root;
        ((QuadNode) this.target).quadrant = -1;
        ((QuadNode) this.target).parent = (QuadNode) this.target;
    }

    /**
     * Kind 5 keeps the filter, which supplies provider, owner and the places flag; target is one
     * scratch shape reused for every label or road.
     */
    public TileDecoder(PlaceFilter placeFilter) {
        this.kind = 5;
        this.data = placeFilter;
        this.target = new GeometryShape();
    }

    /**
     * Kind 1 keeps the invoker in data and, in target, the return type of the invoker's c member.
     */
    public TileDecoder(String name, Class messageType, Class builderType) {
        this.kind = 1;
        M1 invoker = new M1(name, messageType, builderType);
        this.target = invoker.c.getReturnType();
        this.data = invoker;
    }

    /**
     * Kind 3 wraps the host's asset store in a NameUtils, which decodeTile uses as the
     * TileRenderer.
     */
    public TileDecoder(RendererFactory factory) {
        this.kind = 3;
        this.data = factory;
        this.target = new NameUtils(factory.host.assetStore);
    }

    /**
     * Kind 2: target is the set of ordinates to look for, and data holds those found so far,
     * starting with X and Y.
     */
    public TileDecoder(EnumSet ordinates) {
        this.kind = 2;
        this.data = EnumSet.of(m.a_2.X, m.a_2.Y);
        this.target = ordinates;
    }

    /**
     * Kind 4 only keeps the texture; data stays null.
     */
    public TileDecoder(SurfaceTexture surfaceTexture) {
        this.kind = 4;
        this.target = surfaceTexture;
    }

    /**
     * n is the grid width, so valid cells run from 0 to n - 1; with n = 4, position 3/0 passes and
     * 4/0 throws.
     */
    public static void checkPosition(int x, int y, int n) {
        if (x < 0 || x >= n || y < 0 || y >= n) {
            throw new IllegalArgumentException("invalid position " + x + "/" + y + "/" + (n >> 1));
        }
    }

    /**
     * Half-open on both axes: a point at exactly tileSize counts as outside, while a point at 0
     * counts as inside.
     */
    public static boolean isInside(float x, float y) {
        return x >= 0.0f && x < ((float) PointerSample.tileSize) && y >= 0.0f && y < ((float) PointerSample.tileSize);
    }

    @Override
    public boolean a(U1 descriptor) {
        throw new UnsupportedOperationException("hasField() called on a repeated field.");
    }

    @Override
    public Object b_4(U1 descriptor) {
        return U1.u(((M1) data).a_3, descriptor, new Object[0]);
    }

    @Override
    public Object c_4(F1 descriptor) {
        return U1.u(((M1) data).b_3, descriptor, new Object[0]);
    }

    @Override
    public boolean d(F1 descriptor) {
        throw new UnsupportedOperationException("hasField() called on a repeated field.");
    }

    @Override
    public void writeTo(OutputTarget output) {
        ((TileSink) target).writeTo(output);
    }

    @Override
    public b.a_2 f() {
        throw new UnsupportedOperationException("newBuilderForField() called on a non-Message type.");
    }

    @Override
    public void g(F1 descriptor, Object value) {
        // Runs the invoker's h step first, then adds each element of value through l in list
        // order; value must be a List.
        U1.u(((M1) this.data).h, descriptor, new Object[0]);
        for (Object next : (List) value) {
            l(descriptor, next);
        }
    }

    @Override
    public void setSize(int value) {
        ((TileSink) target).setSize(value);
    }

    @Override
    public b.a_2 i(F1 descriptor) {
        throw new UnsupportedOperationException("getFieldBuilder() called on a non-Message type.");
    }

    /**
     * Always reports an outcome through task.setSize before returning, including when an exception
     * is handled; a Throwable that escapes is rethrown after setSize.
     */
    @Override
    public void decodeTile(Tile tile, TileTask task) {
        switch (kind) {
            case 3: {
                RendererFactory factory = (RendererFactory) data;
                TileManager tileManager = factory.host;
                // Tiles deeper than zoom 14 are read from their zoom 14 ancestor.
                int shift = tile.zoom - 14;
                // For example, zoom 16 gives shift 2, so tile x 40000 reads the zoom 14 tile at x
                // 10000.
                boolean clipped = shift > 0;
                PointerSample coord = tile;
                if (clipped) {
                    coord = new PointerSample(tile.x >> shift, tile.y >> shift, (byte) 14);
                }
                int y = coord.y;
                int x = coord.x;
                byte zoom = coord.zoom;
                // result stays 2 unless the load completes; the outer handler uses it to choose
                // between evicting and keeping the bytes.
                int result = 2;
                byte[] bytes = null;
                Exception failure = null;
                int code = 0;
                try {
                    try {
                        TileContent content = tile.content();
                        TileData layer = (TileData) content.getLayer(-1, 2);
                        layer.palette = factory.colorSource;
                        layer.setValues(factory.values, factory.indices);
                        // A SubTileSink maps output from the zoom 14 source onto the deeper
                        // requested tile.
                        TileSink output = clipped ? new SubTileSink(task, coord, tile) : task;
                        bytes = tileManager.loader.get(zoom, x, y);
                        // An empty byte array draws nothing, but it still counts as a successful
                        // load.
                        if (bytes.length != 0) {
                            TileRenderer renderer = (NameUtils) target;
                            // Geometry goes through a kind 6 decoder, so multi-point shapes reach
                            // output as single points culled to the tile.
                            TileDecoder filter = new TileDecoder(output);
                            ByteArrayInputStream stream;
                            // When clipped, coord's zoom is 14, so the bytes are clipped to the
                            // requested tile's area before rendering.
                            if (clipped && zoom > 11) {
                                stream = TileClipper.clipTile(bytes, coord, tile);
                            } else {
                                stream = new ByteArrayInputStream(bytes);
                            }
                            renderer.renderTile(coord, filter, stream);
                        }
                        result = 1;
                        tileManager.tilesLoaded.incrementAndGet();
                    } catch (Exception e) {
                        failure = e;
                    }
                    if (failure != null) {
                        // The value handleError returns becomes the size reported to the task, and
                        // it decides whether the cached bytes stay.
                        code = tileManager.handleError("openmaptiles", failure);
                    }
                } catch (Throwable t) {
                    // Reached if handleError or an Error throws; the bytes are evicted unless the
                    // load had already succeeded.
                    if (bytes != null && result != 1) {
                        tileManager.loader.remove(zoom, x, y, bytes);
                    }
                    task.setSize(result);
                    throw t;
                }
                if (failure != null) {
                    // Cached bytes are kept only when handleError returns 1.
                    if (bytes != null && code != 1) {
                        tileManager.loader.remove(zoom, x, y, bytes);
                    }
                    task.setSize(code);
                    return;
                }
                task.setSize(1);
                return;
            }
            default: {
                PlaceFilter placeFilter = (PlaceFilter) data;
                boolean places = placeFilter.places;
                TileCache provider = placeFilter.provider;
                GeometryShape shape = (GeometryShape) target;
                // The source zoom is capped at 14. For tile 16/40001, shift is 2, the source x is
                // 10000 and scale is 16384.
                int sourceZoom = Math.min(14, tile.zoom);
                byte zoom = tile.zoom;
                int shift = zoom - sourceZoom;
                int x = tile.x >> shift;
                int y = tile.y >> shift;
                int scale = 1 << sourceZoom;
                byte[] bytes = null;
                Exception failure = null;
                int code = 0;
                try {
                    try {
                        bytes = provider.get(sourceZoom, x, y);
                        // The places flag picks settlement labels over road fragments for the same
                        // tile bytes.
                        if (bytes.length != 0 && places) {
                            Label[] labels = (Label[]) TileProvider.parseSettlements(sourceZoom, x, y, bytes).payload;
                            for (Label label : labels) {
                                // Features whose minimum zoom is above the requested zoom are
                                // skipped.
                                if (label.minZoom > zoom) {
                                    continue;
                                }
                                shape.reset();
                                GrowableArray tags = shape.tags;
                                tags.size = 0;
                                shape.setType(2);
                                int rank = label.minZoom;
                                Tag kindTag;
                                // Ranks below 8 map to city, 8 and 9 to town, and 10 and above to
                                // village.
                                if (rank < 8) {
                                    kindTag = PlaceFilter.CITY_KIND;
                                } else if (rank >= 10) {
                                    kindTag = PlaceFilter.VILLAGE_KIND;
                                } else {
                                    kindTag = PlaceFilter.TOWN_KIND;
                                }
                                tags.add(kindTag);
                                tags.add(new Tag(label.name));
                                double factor = scale;
                                // Normalised position times scale, minus the tile index, gives an
                                // offset in tiles; for example, 8192.25 - 8192 = 0.25 tile, which
                                // becomes 0.25 * tileSize pixels.
                                double offsetX = label.normX * factor - x;
                                double size = PointerSample.tileSize;
                                shape.addPoint((float) (offsetX * size), (float) ((label.normY * factor - y) * size));
                                // Labels go straight to task in source-tile coordinates, even when
                                // shift is non-zero.
                                task.processGeometry(shape);
                            }
                        } else if (bytes.length != 0) {
                            // Roads are routed through a SubTileSink whenever the requested zoom
                            // is deeper than the source.
                            TileSink output = shift == 0 ? task
                                    : new SubTileSink(task, new PointerSample(x, y, (byte) sourceZoom), tile);
                            RoadFragment[] roads = (RoadFragment[]) TileProvider.parseRoads(sourceZoom, x, y, bytes).payload;
                            for (RoadFragment road : roads) {
                                if (road.minZoom > zoom) {
                                    continue;
                                }
                                shape.reset();
                                GrowableArray tags = shape.tags;
                                tags.size = 0;
                                shape.startLine();
                                int rank = road.roadClass;
                                // Lower road classes get higher priority: class 0 gives 6 and
                                // class 4 gives 2.
                                shape.priority = 6 - rank;
                                // Classes 0 to 2 are tagged as highways; all higher classes are
                                // tagged as streets.
                                tags.add(rank <= 2 ? PlaceFilter.HIGHWAY_KIND : PlaceFilter.STREET_KIND);
                                // coordinates holds x, y pairs in tile units
                                for (int i = 0; i < road.coords.length; i += 2) {
                                    double[] coordinates = road.coords;
                                    double factor = scale;
                                    // Uses the same normalised-to-pixel transform as labels,
                                    // applied to each x, y pair.
                                    double offsetX = coordinates[i] * factor - x;
                                    double size = PointerSample.tileSize;
                                    shape.addPoint((float) (offsetX * size),
                                            (float) ((coordinates[i + 1] * factor - y) * size));
                                }
                                output.processGeometry(shape);
                            }
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                    if (failure != null) {
                        // Here bytes are always evicted on failure, whatever code handleError
                        // returns. The layer name passed depends on places.
                        if (bytes != null) {
                            provider.remove(sourceZoom, x, y, bytes);
                        }
                        code = placeFilter.owner.handleError(places ? "place" : "transportation", failure);
                    }
                } catch (Throwable t) {
                    // A Throwable escaping the handler is reported as 1 before it is rethrown.
                    task.setSize(1);
                    throw t;
                }
                if (failure != null) {
                    task.setSize(code);
                    return;
                }
                task.setSize(1);
                return;
            }
        }
    }

    @Override
    public void processGeometry(GeometryShape shape) {
        TileSink sink = (TileSink) this.target;
        GeometryShape copy = (GeometryShape) this.data;
        // length counts floats, so count is the number of x, y pairs.
        if (shape.type == 2) {
            int count = shape.length >> 1;
            // A lone point is forwarded unchanged if it lies inside the tile and is dropped
            // otherwise.
            if (count == 1) {
                if (isInside(shape.points[0], shape.points[1])) {
                    sink.processGeometry(shape);
                    return;
                }
                return;
            }
            // Priority and tags are copied into the scratch shape once per call; its tag array
            // grows only when it is too small.
            copy.priority = shape.priority;
            GrowableArray copyTags = copy.tags;
            GrowableArray tags = shape.tags;
            int size = tags.size;
            Tag[] tagArray = new Tag[size];
            System.arraycopy(tags.items, 0, tagArray, 0, size);
            if (size > copyTags.items.length) {
                copyTags.items = new Tag[size];
            }
            System.arraycopy(tagArray, 0, copyTags.items, 0, size);
            copyTags.size = size;
            // Split the point set into single points and pass on those inside the tile.
            for (int i = 0; i < count; i++) {
                float px = shape.points[i << 1];
                float py = shape.points[(i << 1) + 1];
                if (isInside(px, py)) {
                    // The same scratch shape is rebuilt for each point, so a sink that keeps the
                    // reference sees it overwritten by the next point.
                    copy.reset();
                    copy.setType(2);
                    copy.addPoint(px, py);
                    sink.processGeometry(copy);
                }
            }
            return;
        }

        // Shapes of any other type are forwarded whole, with no culling.
        sink.processGeometry(shape);
    }

    @Override
    public void l(F1 descriptor, Object value) {
        // Passes value as the single argument to the invoker's e step.
        U1.u(((M1) data).e, descriptor, new Object[]{value});
    }

    /**
     * An ordinate is added at most once, and only when target asks for it and the tile yields a
     * non-NaN value for it; a failed guard yields NaN, which blocks the add.
     */
    public void addLayerFlags(i.a_2 tile, int tilename) {
        AbstractCollection found = (EnumSet) this.data;
        AbstractCollection checked = (EnumSet) this.target;
        m.a_2 level = m.a_2.Z;
        boolean contains = checked.contains(level);
        if (contains && !found.contains(level)
                && !Double.isNaN(tile.a - tile.b > 2 ? tile.c[tilename].j() : Double.NaN)) {
            found.add(level);
        }
        m.a_2 create = m.a_2.M;
        if (checked.contains(create) && !found.contains(create)
                && !Double.isNaN(tile.b > 0 ? tile.c[tilename].e() : Double.NaN)) {
            found.add(create);
        }
    }

    /**
     * Walks from the root, reading one bit of x and y per level from the highest bit down. For x
     * 2, y 3, n 2 the quadrants are 3 and then 2. Every node on the path gains one count, but n 0
     * returns the root without counting.
     */
    public QuadNode getOrCreateNode(int x, int y, int n) {
        QuadNode node = (QuadNode) target;
        checkPosition(x, y, 1 << n);
        if (n == 0) {
            return node;
        }
        for (int level = n - 1; level >= 0; level--) {
            // The x bit selects left or right and the y bit selects top or bottom, giving quadrant
            // = xbit | ybit << 1.
            int quadrant = ((x >> level) & 1) | (((y >> level) & 1) << 1);
            node.count++;
            QuadNode child = null;
            switch (quadrant) {
                case 0:
                    child = node.topLeft;
                    break;
                case 1:
                    child = node.topRight;
                    break;
                case 2:
                    child = node.bottomLeft;
                    break;
                case 3:
                    child = node.bottomRight;
                    break;
            }
            if (child == null) {
                // Reuse a node from the free list kept in data, else make a new one.
                child = (QuadNode) data;
                if (child != null) {
                    data = child.parent;
                } else {
                    child = new QuadNode();
                    child.count = 0;
                }
                // The count is cleared for recycled and new nodes alike, and the node's quadrant
                // and parent are reset to its new position.
                child.count = 0;
                child.quadrant = (byte) quadrant;
                child.parent = node;
                switch (quadrant) {
                    case 0:
                        node.topLeft = child;
                        break;
                    case 1:
                        node.topRight = child;
                        break;
                    case 2:
                        node.bottomLeft = child;
                        break;
                    case 3:
                        node.bottomRight = child;
                        break;
                }
            }
            node = child;
        }
        node.count++;
        return node;
    }

    /**
     * Follows the same bit path as getOrCreateNode but creates nothing and changes no counts; it
     * returns null as soon as a child is missing.
     */
    public Object getNodeValue(int x, int y, int n) {
        QuadNode node = (QuadNode) this.target;
        checkPosition(x, y, 1 << n);
        if (n == 0) {
            return node.value;
        }
        for (int level = n - 1; level >= 0; level--) {
            switch ((x >> level) & 1 | ((y >> level) & 1) << 1) {
                case 0:
                    node = node.topLeft;
                    break;
                case 1:
                    node = node.topRight;
                    break;
                case 2:
                    node = node.bottomLeft;
                    break;
                case 3:
                    node = node.bottomRight;
                    break;
            }
            if (node == null) {
                return null;
            }
            if (level == 0) {
                return node.value;
            }
        }
        return null;
    }
}
