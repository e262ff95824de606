/*
 * Builds place data sources: each newDataSource call constructs a new TileDecoder with this
 * factory, whose public provider and owner fields give it the TileCache and owning TileManager.
 * The static TagFilters match the kind values highway, street, city, town and village.
 */
package pw.gleb.hybrid;

import app.filter.TagFilter;
import app.source.DataSource;
import app.source.SourceFactory;
import app.tile.TileDecoder;

/**
 * Place layer with tag filters for roads and settlements. The flag selects the
 * base-class arguments (3, 14) or (4, 15).
 */
public final class PlaceFilter extends SourceFactory {

    public static final TagFilter HIGHWAY_KIND = new TagFilter("kind", "highway");
    public static final TagFilter STREET_KIND = new TagFilter("kind", "street");
    public static final TagFilter CITY_KIND = new TagFilter("kind", "city");
    public static final TagFilter TOWN_KIND = new TagFilter("kind", "town");
    public static final TagFilter VILLAGE_KIND = new TagFilter("kind", "village");
    public final boolean places;
    public final TileCache provider;
    public final TileManager owner;

    public PlaceFilter(boolean places, TileCache provider, TileManager owner) {
        super(places ? 3 : 4, places ? 14 : 15, 0);
        this.places = places;
        this.provider = provider;
        this.owner = owner;
    }

    @Override
    public final DataSource newDataSource() {
        return new TileDecoder(this);
    }
}
