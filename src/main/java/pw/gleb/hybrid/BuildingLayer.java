/*
 * Collects building shapes from tile elements that carry an extrusion style and groups them per
 * tile into renderable items. a() handles a plain element at once through addBuilding. An element
 * for which j() or k() holds waits in pendingByTile under its tile's hash until e() reports the
 * tile loaded. e() then drops each element that a part refers to, builds the rest and calls i() on
 * the tile's items; on unload it calls f() on them and clears the list. Per-tile state is a J.f_2
 * linked into the tile's data chain, found or created by getState().
 */
package pw.gleb.hybrid;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class BuildingLayer extends A.a_2 implements E.a_2, B.w_2 {
    /**
     * The constructor sets this to false when w.a_2.d equals 4, and the value goes to the D.b_2
     * renderer. Because the field is static, once cleared it stays false for every later layer.
     */
    public static boolean rendererOption = true;
    // Marks this layer's entry in a tile's data list.
    public static final String STATE_KEY = "pw.gleb.hybrid.z";

    /**
     * Keys are the tile's hashCode boxed as an Integer, so two tiles with equal hashes share one
     * list.
     */
    public AbstractMap pendingByTile = new HashMap();

    public final StyledLayer style;

    public final B.x tileGrid;

    public BuildingLayer(G.f_2 hostView, StyledLayer layer) {
        super(hostView);
        int gridCols = Z.f_2.o(1048576);
        this.style = layer;
        W.a_2 hooks = layer.hooks;
        W.c_2 hook = new W.c_2(this);
        // A W.c_2 holding this layer is added to the style's hook chain through W.b_2.a.
        hooks.a = W.b_2.a(hooks.a, hook);
        this.tileGrid = new B.x(layer.c, 17, gridCols, 17);
        if (w.a_2.d == 4) {
            rendererOption = false;
        }
        b = new D.b_2((B.t_2) layer.b, this.tileGrid, rendererOption);
    }

    /**
     * Searches the tile's data chain for a link whose b is STATE_KEY, compared by reference. If
     * none is found, a new J.f_2 is inserted right after the current head, or becomes the head
     * when the chain is empty. Repeated calls on one tile therefore return the same state.
     */
    public static J.f_2 getState(B.g_2 tile) {
        B.e_2 data = tile.i;
        while (true) {
            if (data == null) {
                break;
            }
            if (data.b == STATE_KEY) {
                break;
            }
            data = (B.e_2) data.a;
        }
        // After the loop, data is either null or the marked link, so any link marked with
        // STATE_KEY must be a J.f_2.
        J.f_2 state = (J.f_2) data;
        if (state == null) {
            state = new J.f_2(tile);
            state.b = STATE_KEY;
            W.b_2 head = tile.i;
            if (head != null) {
                state.a = head.a;
                head.a = state;
            } else {
                tile.i = state;
            }
        }
        return state;
    }

    @Override
    public final boolean a(B.g_2 tile, y.b_2 element, O.j renderStyle) {
        // Returns false for a style that is not an O.f_2 and for a tile whose c is above the
        // grid's d. A return of true means the element was taken, either now or later in e().
        if (!(renderStyle instanceof O.f_2)) {
            return false;
        }
        if (tile.c > this.tileGrid.d) {
            return false;
        }
        // The extrusion that is used is the style's b field, not the style itself.
        O.f_2 extrusion = (O.f_2) ((O.f_2) renderStyle).b;
        if (!element.j() && !element.k()) {
            addBuilding(element, extrusion, tile);
            return true;
        }
        // Parts and outlines wait until the whole tile is loaded.
        List list = (List) this.pendingByTile.get(tile.hashCode());
        if (list == null) {
            list = new ArrayList();
            this.pendingByTile.put(tile.hashCode(), list);
        }
        D.a_2 pending = new D.a_2();
        // A new y.b_2 is built from the element, and that object is what waits in the list.
        pending.a = new y.b_2(element);
        pending.b = extrusion;
        list.add(pending);
        return true;
    }

    @Override
    public final void d() {
        // The grid's current level d is removed from limiter.c.f, but only when d is below
        // limiter.b.
        B.x limiter = this.tileGrid;
        int level = limiter.d;
        if (level < limiter.b) {
            limiter.c.f.remove(Integer.valueOf(level));
        }
    }

    @Override
    public final void e(B.g_2 tile, boolean loaded) {
        if (loaded) {
            // Example: a part with ref 42 and an outline element with id 42 are both pending. The
            // outline is removed and only the part is built. Each part removes at most the first
            // match.
            if (pendingByTile.containsKey(tile.hashCode())) {
                List<D.a_2> list = (List) pendingByTile.get(tile.hashCode());
                HashSet hashSet = new HashSet();
                // Drop each element that a part refers to by its id.
                for (D.a_2 pending : list) {
                    if (pending.a.k()) {
                        String tag1 = getTag(pending.a, "ref");
                        if (tag1 != null) {
                            for (D.a_2 other : list) {
                                if (!other.a.k() && tag1.equals(getTag(other.a, "id"))) {
                                    hashSet.add(other);
                                    break;
                                }
                            }
                        }
                    }
                }
                list.removeAll(hashSet);
                for (D.a_2 pending : list) {
                    addBuilding(pending.a, pending.b, tile);
                }
                // The entry is removed only after building, and the key is boxed the same way as
                // in put.
                pendingByTile.remove(Integer.valueOf(tile.hashCode()));
            }
            // Every item in the tile's state gets i() after loading, including items that were
            // just built.
            J.f_2 state = getState(tile);
            for (J.r_2 item = state.c; item != null; item = (J.r_2) item.a) {
                item.i();
            }
            return;
        }
        // On unload each item gets f() before the list is dropped. If the tile had no state yet,
        // getState creates an empty one here.
        J.f_2 state2 = getState(tile);
        for (J.r_2 item = state2.c; item != null; item = (J.r_2) item.a) {
            item.f();
        }
        state2.c = null;
    }

    @Override
    public final void f() {
        this.tileGrid.a();
    }

    /**
     * Reads a tag from the element. If the style config has a key map, the key is translated
     * through it first; a key with no mapping is used as it is. The config must be an L.f_2, or
     * the cast throws.
     */
    public final String getTag(y.b_2 element, String key) {
        L.b_2 theme = this.style.config;
        if (theme != null) {
            HashMap<String, String> keyMap = ((L.f_2) theme).f;
            String mapped = keyMap != null ? keyMap.get(key) : null;
            if (mapped != null) {
                key = mapped;
            }
        }
        return element.i.c(key);
    }

    /** The tag's value as a number, or null when the tag is missing or not a plain number. */
    static Float parseNumber(String tag) {
        try {
            return tag == null ? null : Float.valueOf(tag);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Works out the height and minimum height, then adds the element to the tile's item whose
     * style array is the same instance as extrusion.e. If no such item exists, a new one is
     * created and pushed to the head of the state's list.
     */
    public final void addBuilding(y.b_2 element, O.f_2 extrusion, B.g_2 tile) {
        // Heights in centimetres, from the height tags or else from the level counts.
        L.b_2 theme = this.style.config;
        String heightKey = "height";
        if (theme != null) {
            HashMap<String, String> keyMap = ((L.f_2) theme).f;
            if (keyMap != null) {
                // Unlike getTag, a key map without a "height" entry yields null here, and the next
                // line turns null back into "height".
                heightKey = keyMap.get("height");
            }
        }
        String heightTag = element.i.c(heightKey != null ? heightKey : "height");
        // A tag that is not a plain number, such as "12 m", counts as missing.
        Float heightM = parseNumber(heightTag);
        int heightUnits;
        if (heightM != null) {
            // Example: a height tag of 12.5 gives 1250, while a tag such as "12 m" falls through
            // to the level count.
            heightUnits = (int) (heightM * 100.0f);
        } else {
            Float levels = parseNumber(getTag(element, "building:levels"));
            // Example: 4 building levels give 4 × 280 = 1120; no levels tag gives 0.
            heightUnits = levels == null ? 0 : (int) (levels * 280.0f);
        }
        L.b_2 theme2 = this.style.config;
        String minKey = "min_height";
        if (theme2 != null) {
            HashMap<String, String> keyMap2 = ((L.f_2) theme2).f;
            if (keyMap2 != null) {
                minKey = keyMap2.get("min_height");
            }
        }
        String minTag = element.i.c(minKey != null ? minKey : "min_height");
        Float minHeightM = parseNumber(minTag);
        int minHeightUnits;
        if (minHeightM != null) {
            minHeightUnits = (int) (minHeightM * 100.0f);
        } else {
            Float minLevel = parseNumber(getTag(element, "building:min_level"));
            minHeightUnits = minLevel == null ? 0 : (int) (minLevel * 280.0f);
        }
        // If no height was found, or it came out as 0 (for example from the tag "0"), the height
        // becomes extrusion.c times 100. The minimum height gets no such default.
        if (heightUnits == 0) {
            heightUnits = extrusion.c * 100;
        }
        J.f_2 state = BuildingLayer.getState(tile);
        // Ground resolution of the tile in metres per pixel.
        double latitude = Z.f_2.z(tile.h);
        double scale2 = 1 << tile.c;
        // The equator length in metres times the cosine of the latitude (converted from degrees to
        // radians), divided by the world width in pixels at zoom c, which is y.g_2.e times 2^c.
        // Example: with y.g_2.e at 256, zoom 0 at the equator gives about 156543 m per pixel.
        float metresPerPixel = (float) (Math.cos(latitude * 0.017453292519943295d) * 4.0075016686E7d / (y.g_2.e * scale2));
        float[] styleValues = extrusion.e;
        for (J.e_2 existing = (J.e_2) state.c; existing != null; existing = (J.e_2) existing.a) {
            // Items are matched by the identity of the style's value array, so elements that share
            // one style on one tile also share one item.
            if (existing.m == styleValues) {
                existing.j(element, heightUnits, minHeightUnits);
                return;
            }
        }
        J.e_2 item = new J.e_2(metresPerPixel, styleValues);
        if (item.a != null) throw new IllegalArgumentException("'item' is a list");
        item.a = state.c;
        state.c = item;
        item.j(element, heightUnits, minHeightUnits);
    }

}
