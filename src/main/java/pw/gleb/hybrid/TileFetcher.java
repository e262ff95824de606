/*
 * Turns a tile source key and z/x/y into bytes over HTTP, through per-source public URL templates
 * or, when the base property is set, one mirror for everything. Vector tiles first need a planet
 * version, which planetVersion reads from a TileJSON or style document and caches for a day in
 * MapStyleUrls' static fields. get performs each request with fixed timeouts and turns any non-2xx
 * status into HttpStatusException, and decodeTile turns image bytes into a Bitmap. The outlines
 * table is built once at class initialisation by outline.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/**
 * Network fetch and decode of tiles. The system property pw.gleb.hybrid.tiles, when set, is a base
 * URL that replaces every public host: tiles come from {base}/{source}/{z}/{x}/{y} and the style
 * document from {base}/styles/liberty.
 */
public final class TileFetcher {

    /**
     * Country outlines for place-name rules: [0] code (1 Turkish rules, 2 English rules, 0 none, so
     * Quebec stays French inside Canada), [1..4] bbox, then lon/lat pairs, all degrees x100. The
     * first outline containing a point wins.
     */
    public static final short[][] outlines = {
        // Turkey, Northern Cyprus, Azerbaijan, Nakhchivan
        outline(1, 2600, 4070, 2630, 4175, 2800, 4200, 2910, 4120, 3120, 4110, 3330, 4200, 3520, 4200, 3830, 4090,
            4150, 4150, 4340, 4110, 4480, 3970, 4440, 3710, 4240, 3710, 4000, 3680, 3800, 3680, 3670, 3670,
            3660, 3620, 3610, 3580, 3580, 3620, 3620, 3670, 3460, 3680, 3260, 3610, 3060, 3630, 2900, 3660,
            2740, 3700, 2720, 3760, 2690, 3840, 2680, 3930, 2640, 4000),
        outline(1, 3270, 3515, 3300, 3540, 3460, 3570, 3400, 3505, 3330, 3515),
        outline(1, 4500, 4130, 4660, 4190, 4860, 4180, 4920, 4130, 4960, 4060, 5040, 4045, 4960, 4030, 4930, 3990,
            4900, 3930, 4885, 3840, 4800, 3880, 4650, 3890, 4620, 3920, 4550, 3990, 4560, 4070),
        outline(1, 4478, 3966, 4520, 3955, 4590, 3935, 4615, 3890, 4585, 3885, 4500, 3920),
        // Quebec
        outline(0, -7440, 4557, -7570, 4545, -7720, 4590, -7950, 4740, -7950, 5150, -7900, 5450, -7650, 5650,
            -7800, 5850, -7750, 6050, -7300, 6250, -6950, 5900, -6450, 6030, -6700, 5500, -6400, 5200, -5710, 5140,
            -6420, 4880, -6650, 4800, -6920, 4740, -7030, 4590, -7150, 4500, -7470, 4500),
        // Canada: mainland, Baffin Island, Arctic islands, Newfoundland, Vancouver Island, Haida Gwaii
        outline(2, -14100, 6960, -14100, 6030, -13750, 5900, -13500, 5980, -13000, 5590, -12850, 5080, -12400, 4840,
            -12300, 4900, -9520, 4900, -8950, 4800, -8450, 4650, -8250, 4200, -7900, 4280, -7650, 4420, -7470, 4500,
            -7150, 4500, -7030, 4590, -6920, 4740, -6780, 4710, -6780, 4570, -6600, 4350, -6100, 4500, -5980, 4620,
            -6420, 4880, -5710, 5140, -5570, 5210, -6000, 5550, -6450, 6030, -7800, 6250, -8200, 6950, -9500, 7200,
            -10800, 6880, -12000, 7000, -12800, 7060),
        outline(2, -6500, 6200, -6150, 6650, -6800, 7050, -7300, 7180, -8000, 7370, -8900, 7300, -8500, 6950,
            -7800, 6500, -7200, 6300, -7100, 6200),
        outline(2, -12500, 7150, -12400, 7400, -11800, 7700, -9500, 8050, -7500, 8300, -6200, 8250, -7000, 7900,
            -7800, 7650, -8300, 7450, -9600, 7350, -10200, 6880, -11500, 6850),
        outline(2, -5940, 4760, -5700, 5060, -5550, 5160, -5550, 4950, -5300, 4870, -5260, 4750, -5340, 4660,
            -5590, 4700),
        outline(2, -12845, 5078, -12440, 4850, -12330, 4840, -12345, 4870, -12530, 5010, -12740, 5090),
        outline(2, -13310, 5410, -13180, 5420, -13100, 5255, -13130, 5200, -13230, 5300),
        // United States: contiguous states, Alaska, Kodiak, Hawaii
        outline(2, -12470, 4840, -12330, 4900, -9520, 4900, -8950, 4800, -8450, 4650, -8250, 4200, -7900, 4280,
            -7650, 4420, -7470, 4500, -7150, 4500, -7030, 4590, -6920, 4740, -6780, 4710, -6780, 4570, -6690, 4480,
            -7000, 4150, -7400, 4050, -7550, 3520, -8100, 3150, -8000, 2520, -8180, 2450, -8300, 2900, -8530, 2970,
            -8950, 3020, -8940, 2900, -9400, 2960, -9720, 2600, -9950, 2750, -10140, 2980, -10300, 2900, -10645, 3172,
            -10820, 3130, -11110, 3130, -11480, 3250, -11710, 3250, -12060, 3450, -12440, 4040),
        outline(2, -14100, 6960, -15680, 7130, -16620, 6890, -16310, 6610, -16810, 6560, -16450, 6300, -16600, 6150,
            -16200, 5860, -16480, 5440, -15800, 5650, -15200, 5800, -15000, 5940, -14400, 5990, -13700, 5830,
            -13300, 5470, -13000, 5500, -13000, 5590, -13500, 5980, -13750, 5900, -14100, 6030),
        outline(2, -15480, 5720, -15360, 5800, -15210, 5790, -15350, 5690),
        outline(2, -16080, 2250, -15600, 2110, -15460, 1960, -15560, 1880, -15620, 1900, -15800, 2040, -16030, 2170),
        // Great Britain, Northern Ireland, Ireland, Outer Hebrides, Orkney, Shetland, Isle of Man
        outline(2, -570, 5000, 140, 5110, 180, 5270, 30, 5350, -160, 5560, -180, 5760, -300, 5870, -500, 5860,
            -630, 5760, -630, 5630, -510, 5500, -330, 5480, -350, 5330, -470, 5330, -420, 5230, -530, 5180,
            -300, 5130, -420, 5120),
        outline(2, -730, 5530, -600, 5520, -540, 5430, -630, 5400, -760, 5410, -820, 5450, -740, 5510),
        outline(2, -1040, 5200, -960, 5150, -800, 5170, -630, 5210, -600, 5390, -630, 5400, -760, 5410, -820, 5450,
            -740, 5510, -730, 5540, -850, 5520, -1010, 5420, -1030, 5300),
        outline(2, -760, 5685, -720, 5695, -615, 5855, -710, 5820),
        outline(2, -345, 5878, -250, 5880, -240, 5930, -330, 5915),
        outline(2, -170, 5985, -115, 5985, -75, 6085, -130, 6090),
        outline(2, -482, 5405, -430, 5420, -437, 5442, -470, 5435),
        // Australia, Tasmania, Kangaroo Island, Norfolk Island
        outline(2, 11320, -2200, 11400, -2650, 11500, -3430, 11800, -3510, 12350, -3390, 12600, -3230, 13100, -3150,
            13400, -3280, 13580, -3490, 13800, -3560, 14050, -3800, 14400, -3840, 14640, -3910, 15000, -3750,
            15130, -3390, 15360, -2820, 15310, -2500, 14950, -2230, 14600, -1850, 14590, -1690, 14540, -1500,
            14250, -1070, 14160, -1300, 14100, -1700, 13930, -1750, 13650, -1570, 13700, -1230, 13250, -1130,
            13000, -1300, 12940, -1500, 12600, -1400, 12220, -1720, 12100, -1950, 11670, -2060),
        outline(2, 14460, -4070, 14830, -4090, 14800, -4320, 14680, -4360, 14520, -4220),
        outline(2, 13653, -3608, 13813, -3608, 13813, -3555, 13653, -3555),
        outline(2, 16791, -2913, 16800, -2913, 16800, -2900, 16791, -2900),
        // New Zealand: North, South and Stewart Islands
        outline(2, 17260, -3440, 17480, -3620, 17850, -3770, 17790, -3920, 17600, -4140, 17460, -4140, 17380, -3930,
            17460, -3750),
        outline(2, 17260, -4050, 17430, -4170, 17280, -4390, 17120, -4450, 17090, -4600, 16870, -4670, 16650, -4600,
            16800, -4400, 17100, -4200),
        outline(2, 16760, -4670, 16830, -4690, 16800, -4730, 16755, -4720),
        // Caribbean and Central and South America: Jamaica, Bahamas, Turks and Caicos, Cayman, Trinidad and
        // Tobago, Barbados, Belize, Guyana, Antigua, St Kitts and Nevis, Anguilla, Montserrat, St Vincent,
        // Grenada, British and US Virgin Islands
        outline(2, -7840, 1850, -7690, 1855, -7620, 1810, -7710, 1770, -7830, 1820),
        outline(2, -7930, 2680, -7700, 2700, -7300, 2130, -7370, 2090, -7780, 2300, -7950, 2540),
        outline(2, -7250, 2140, -7100, 2140, -7100, 2195, -7250, 2195),
        outline(2, -8142, 1926, -8108, 1926, -8108, 1938, -8142, 1938),
        outline(2, -6190, 1005, -6090, 1005, -6050, 1135, -6190, 1085),
        outline(2, -5965, 1304, -5942, 1304, -5942, 1333, -5965, 1333),
        outline(2, -8920, 1590, -8915, 1795, -8830, 1850, -8780, 1820, -8830, 1610),
        outline(2, -5980, 840, -5710, 590, -5800, 400, -5650, 190, -5970, 130, -5980, 350, -6000, 450, -6070, 520,
            -6140, 590, -6070, 720),
        outline(2, -6190, 1698, -6166, 1698, -6166, 1718, -6190, 1718),
        outline(2, -6288, 1736, -6268, 1742, -6252, 1712, -6262, 1708),
        outline(2, -6318, 1816, -6296, 1816, -6296, 1828, -6318, 1828),
        outline(2, -6225, 1667, -6213, 1667, -6213, 1682, -6225, 1682),
        outline(2, -6128, 1312, -6111, 1312, -6111, 1338, -6128, 1338),
        outline(2, -6180, 1198, -6158, 1198, -6158, 1224, -6180, 1224),
        outline(2, -6475, 1838, -6428, 1838, -6428, 1852, -6475, 1852),
        outline(2, -6505, 1829, -6467, 1829, -6467, 1840, -6505, 1840),
        // Falklands, Bermuda, St Helena, Gibraltar
        outline(2, -6140, -5120, -5800, -5110, -5770, -5180, -5950, -5240, -6120, -5200),
        outline(2, -6490, 3225, -6475, 3240, -6463, 3238, -6480, 3225),
        outline(2, -579, -1603, -563, -1603, -563, -1590, -579, -1590),
        outline(2, -537, 3611, -533, 3611, -533, 3616, -537, 3616),
    };

    /** Builds one outline row, working out its bbox from the vertices. */
    private static short[] outline(int code, int... lonLat) {
        // Layout: [0] code, [1] min lon, [2] min lat, [3] max lon, [4] max lat, then the vertices;
        // degrees x100 up to 18000 fit in a short.
        short[] row = new short[5 + lonLat.length];
        row[0] = (short) code;
        // Extreme starting values let the first vertex set both bounds; an outline with no
        // vertices keeps min above max.
        row[1] = row[2] = Short.MAX_VALUE;
        row[3] = row[4] = Short.MIN_VALUE;
        for (int i = 0; i < lonLat.length; i++) {
            row[5 + i] = (short) lonLat[i];
            // Even indexes are longitudes and odd ones latitudes, so i % 2 picks the bbox slot.
            // Example: (-6190, 1698), (-6166, 1698), (-6166, 1718), (-6190, 1718) give bbox -6190,
            // 1698, -6166, 1718.
            row[1 + i % 2] = (short) Math.min(row[1 + i % 2], lonLat[i]);
            row[3 + i % 2] = (short) Math.max(row[3 + i % 2], lonLat[i]);
        }
        return row;
    }

    /** Raw tile bytes; a failed response throws HttpStatusException with its status. */
    public static byte[] fetchTile(String source, int z, int x, int y) throws IOException {
        // Read on every call, so setting or clearing the property affects the next tile.
        String base = System.getProperty("pw.gleb.hybrid.tiles");
        String tile = z + "/" + x + "/" + y;
        // Vector tiles live under the planet version named by the style, so it is resolved first.
        String version = "openmaptiles".equals(source) ? planetVersion(base) : null;
        // With a mirror any source key is accepted and the path has no extension; the
        // unknown-source error arises only without one.
        if (base != null) return get(base + "/" + source + "/" + tile);
        // Templates differ in argument order: query parameters x, y, z; path z/x/y; and for
        // imagery z/y/x.
        return get(switch (source) {
            case "google" -> "https://mt1.google.com/vt/lyrs=s&x=" + x + "&y=" + y + "&z=" + z;
            case "osm" -> "https://tile.openstreetmap.org/" + tile + ".png";
            case "esri" -> "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
                + z + "/" + y + "/" + x;
            // The planet version becomes a path segment ahead of z/x/y.
            case "openmaptiles" -> "https://tiles.openfreemap.org/planet/" + version + "/" + tile + ".pbf";
            default -> throw new IOException("Unknown tile source " + source);
        });
    }

    public static Bitmap decodeTile(byte[] bytes) throws IOException {
        // BitmapFactory returns null instead of throwing on bytes it cannot decode; that becomes
        // an IOException so callers handle one failure type.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Undecodable tile image");
        return bitmap;
    }

    /** A 256 px tile of the globe imagery. */
    public static Bitmap fetchSatelliteTile(int x, int y, int zoom) throws IOException {
        // Reorders arguments: this method takes x, y, zoom, fetchTile takes z, x, y.
        return decodeTile(fetchTile("esri", zoom, x, y));
    }

    /** The version is looked up again once the cached one is a day old. */
    public static synchronized String planetVersion(String base) throws IOException {
        long now = System.currentTimeMillis();
        // Refetches when nothing is cached or the entry is over 86,400,000 ms (24 h) old;
        // synchronized makes concurrent tile tasks wait for one lookup instead of each fetching
        // the document.
        if (MapStyleUrls.cachedVersion == null || now - MapStyleUrls.cachedAt > 86_400_000L) {
            // The public TileJSON lists the same tile URL as the style's vector source.
            Matcher m = MapStyleUrls.TILE_URL_PATTERN.matcher(new String(get(base == null
                ? "https://tiles.openfreemap.org/planet" : base + "/styles/liberty"), StandardCharsets.UTF_8));
            // A document without a match throws and leaves the cached version and time unchanged,
            // so the next call tries again.
            if (!m.find()) throw new IOException("No OpenMapTiles version in style");
            MapStyleUrls.cachedVersion = m.group(1);
            MapStyleUrls.cachedAt = now;
        }
        return MapStyleUrls.cachedVersion;
    }

    public static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s per read; either timeout reaches the caller as an IOException.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "AriadnaAtlas");
        try {
            int status = connection.getResponseCode();
            // Anything outside 200 to 299 throws before the body is read: 404 gives 4 and throws,
            // 204 passes.
            if (status / 100 != 2) throw new HttpStatusException(status);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KiB chunks until read returns -1, buffering the whole body in
                // memory.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }
}
