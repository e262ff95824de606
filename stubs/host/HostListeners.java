// Stand-in for the map engine (modified VTM): the map's layer list (VTM Layers).
package host;

import java.util.AbstractList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostListeners extends AbstractList<Object> {
    public final CopyOnWriteArrayList<Object> registered = new CopyOnWriteArrayList<>();

    @Override
    public Object get(int index) {
        return registered.get(index);
    }

    @Override
    public int size() {
        return registered.size();
    }

    @Override
    public void add(int index, Object element) {
        registered.add(index, element);
    }

    @Override
    public Object remove(int index) {
        Object removed = registered.remove(index);
        // A removed tile layer is detached: its loaders stop.
        if (removed instanceof tile.TileJob) ((tile.TileJob) removed).h();
        return removed;
    }
}
