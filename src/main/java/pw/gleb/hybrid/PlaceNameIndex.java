/*
 * Maps a gazetteer asset read-only and answers nearest-settlement queries with Russian text. The
 * constructor checks the magic value, the record count and that a name area follows the table.
 * describeNearest binary-searches the latitude-sorted records, then walks outward in order of
 * latitude gap and scores each candidate by haversine angle. It stops once no remaining record can
 * be closer, then decodes the winner's name and appends the distance, compass point and bearing.
 */
package pw.gleb.hybrid;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Offline nearest-settlement lookup over a latitude-sorted gazetteer asset. Records are 12 bytes from
 * offset 8: latitude and longitude in microdegrees, then the offset of a zero-terminated UTF-8 name stored
 * after the record table. */
public final class PlaceNameIndex {
    /**
     * Eight compass points running clockwise from north, one per 45-degree sector; describeNearest
     * indexes this array by the bearing's sector.
     */
    public static final String[] DIRECTION_NAMES = {
            "С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"
    };
    /**
     * Formats kilometre distances with the Russian decimal comma whatever the device locale, e.g.
     * 1,5 км.
     */
    public static final Locale RUSSIAN = new Locale("ru");

    public final MappedByteBuffer data;
    public final int recordCount, dataEnd;

    public PlaceNameIndex(AssetManager assets) throws IOException {
        try (AssetFileDescriptor descriptor = assets.openFd("placenames/settlements.gaz");
                FileInputStream input = descriptor.createInputStream()) {
            // Only the asset's own byte range is mapped, because openFd can return a region inside
            // a larger file; the mapping stays readable after the stream and descriptor close.
            data = input.getChannel().map(FileChannel.MapMode.READ_ONLY, descriptor.getStartOffset(),
                    descriptor.getLength());
        }
        recordCount = data.getInt(4);
        // Names begin right after the last 12-byte record; with 3 records, dataEnd is 8 + 36 = 44.
        dataEnd = 8 + recordCount * 12;
        // Requiring dataEnd below the limit leaves at least one byte for the name area.
        if (data.getInt(0) != 0x41504731 || recordCount < 1 || dataEnd >= data.limit())
            throw new IOException("Invalid gazetteer");
    }

    public final double latitudeAt(int recordIndex) {
        return data.getInt(8 + recordIndex * 12) * 1.0e-6;
    }

    public final String describeNearest(double lat, double lon) {
        // Lower-bound search: low ends at the first record whose latitude is not below lat, or
        // recordCount if there is none.
        int low = 0, high = recordCount;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (latitudeAt(middle) < lat)
                low = middle + 1;
            else
                high = middle;
        }
        // Search outward in both latitude directions until the latitude gap alone exceeds the best distance.
        int downward = low - 1, upward = low;
        double lat0 = Math.toRadians(lat), cos0 = Math.cos(lat0);
        int best = -1;
        double bestRadius = Double.POSITIVE_INFINITY;
        while (downward >= 0 || upward < recordCount) {
            double downGap = downward >= 0 ? lat - latitudeAt(downward) : Double.POSITIVE_INFINITY;
            double upGap = upward < recordCount ? latitudeAt(upward) - lat : Double.POSITIVE_INFINITY;
            // The latitude gap in radians is a lower bound on the central angle to every record
            // further out on that side, so once the smaller gap exceeds the best angle, no
            // unvisited record can win.
            if (Math.toRadians(Math.min(downGap, upGap)) > bestRadius)
                break;
            int record;
            // Taking the side with the smaller gap visits records in increasing latitude gap; ties
            // go downward.
            if (downGap <= upGap) {
                record = downward;
                downward--;
            } else {
                record = upward;
                upward++;
            }
            double candidateLat = Math.toRadians(latitudeAt(record));
            // Longitude is the record's second int, at byte 12 + 12 × index.
            double deltaLon = Math.toRadians(data.getInt(12 + record * 12) * 1.0e-6 - lon);
            double sinLat = Math.sin((candidateLat - lat0) * 0.5);
            double sinLon = Math.sin(deltaLon * 0.5);
            // The clamp keeps asin in its domain when rounding pushes h slightly above 1.
            double h = Math.min(1, sinLat * sinLat
                    + cos0 * Math.cos(candidateLat) * sinLon * sinLon);
            double radius = 2 * Math.asin(Math.sqrt(h));
            if (radius < bestRadius) {
                best = record;
                bestRadius = radius;
            }
        }
        // For finite coordinates best is set on the first pass, because bestRadius starts infinite
        // and there is at least one record; the record's third int is the name offset measured
        // from dataEnd.
        int nameStart = dataEnd + data.getInt(16 + best * 12);
        int nameEnd = nameStart;
        while (data.get(nameEnd) != 0)
            nameEnd++;
        // A duplicate has its own position and limit, so decoding leaves the shared mapped
        // buffer's state untouched.
        ByteBuffer name = data.duplicate();
        name.position(nameStart);
        name.limit(nameEnd);
        String place = StandardCharsets.UTF_8.decode(name).toString();
        // The central angle in radians times the mean Earth radius in metres gives the surface
        // distance.
        double meters = bestRadius * 6.3710088e6;
        // Below half a metre the query point sits on the settlement and a bearing would be
        // meaningless.
        if (meters < 0.5)
            return place + " · в выбранной точке";
        double bearingLat = Math.toRadians(latitudeAt(best)),
                deltaLon = Math.toRadians(data.getInt(12 + best * 12) * 1.0e-6 - lon);
        double x = Math.sin(deltaLon) * Math.cos(bearingLat),
                y = Math.cos(lat0) * Math.sin(bearingLat)
                - Math.sin(lat0) * Math.cos(bearingLat) * Math.cos(deltaLon);
        // atan2 yields −180..180 degrees clockwise from north; adding 360 and taking the remainder
        // maps it to 0..360.
        double bearing = (Math.toDegrees(Math.atan2(x, y)) + 360.0) % 360.0;
        // Under 1 km this prints whole metres, e.g. 742 м; above it prints one decimal, so 1534 m
        // becomes 1,5 км.
        String distance = meters < 1_000.0
                ? Math.round(meters) + " м"
                : String.format(RUSSIAN, "%.1f км", meters / 1_000.0);
        // The 22.5 shift centres each 45-degree sector on its point; a bearing of 350 gives 372.5
        // / 45 = 8, and % 8 wraps that to 0, north.
        int direction = (int) ((bearing + 22.5) / 45.0) % 8;
        // The % 360 makes a bearing such as 359.6 print as 0 rather than 360.
        return place + "\n" + distance + " · " + DIRECTION_NAMES[direction] + " · "
                + Math.round(bearing) % 360 + "°";
    }
}
