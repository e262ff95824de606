/*
 * Queries PlaceNameIndex.describeNearest against the gazetteer shipped in the assets. At the
 * place's exact coordinates the result is the name and a note. Otherwise it is the name, a
 * newline, the distance with a decimal comma (metres below 1 km), and the compass point and
 * bearing from the query toward the place. Each test loads a fresh index.
 */
package pw.gleb.hybrid;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Over the shipped gazetteer placenames/settlements.gaz (48 cities, Moscow at 55.755826, 37.6173). */
@RunWith(RobolectricTestRunner.class)
public class PlaceNameIndexTest {
    private static PlaceNameIndex index() throws IOException {
        // The index reads the gazetteer from the app assets.
        return new PlaceNameIndex(RuntimeEnvironment.getApplication().getAssets());
    }

    @Test
    public void describesDistanceAndCompassPointToTheNearestPlace() throws IOException {
        PlaceNameIndex places = index();
        // The exact coordinates give no distance or bearing, only the fixed note.
        assertEquals("Москва · в выбранной точке", places.describeNearest(55.755826, 37.6173));
        // 0.1° of latitude is 11119.5 m on the 6371008.8 m sphere.
        assertEquals("Москва\n11,1 км · С · 0°", places.describeNearest(55.655826, 37.6173));
        // Under a kilometre the distance is given in whole metres. Here the place lies due east,
        // 90°.
        assertEquals("Осло\n279 м · В · 90°", places.describeNearest(59.913869, 10.747245));
        // The place lies west-south-west of the query, bearing 252°, which is written as west.
        assertEquals("Париж\n49,9 км · З · 252°", places.describeNearest(49.0, 3.0));
    }

    @Test
    public void searchesPastLatitudeNeighboursAndBeyondTheTableEnds() throws IOException {
        PlaceNameIndex places = index();
        // Warsaw and Oxford lie nearer in latitude, Irkutsk nearer on the sphere.
        assertEquals("Иркутск\n31,9 км · С · 1°", places.describeNearest(52.0, 104.3));
        // A query near the south pole, beyond every latitude in the table, still finds the nearest
        // place by great-circle distance.
        assertEquals("Кейптаун\n5188,3 км · С · 21°", places.describeNearest(-80, 0));
        assertEquals("Мурманск\n1895,8 км · ЮВ · 138°", places.describeNearest(85, 0));
    }
}
