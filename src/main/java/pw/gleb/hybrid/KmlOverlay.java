/*
 * Reads KML input of up to 2 MiB and keeps Point, LineString and Polygon geometry, with x as a
 * fraction of the world's width and y from MapCamera.latitudeToY. It then draws that geometry onto
 * 256-pixel map tiles. parse buffers the bytes, walks them with a pull parser and gathers each
 * geometry's coordinate lists into a TileBounds. The constructor merges all their bounds into one
 * box. renderTile paints the features that touch a tile over an optional base bitmap, and
 * fitCamera centres and zooms a MapCamera on the box.
 */
package pw.gleb.hybrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Малый безопасный KML-парсер: Point/LineString/Polygon, без DTD и внешних URI. */
public final class KmlOverlay {
    /**
     * Upper bound on the buffered input: 2 * 1024 * 1024 is 2,097,152 bytes.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Counted over every coordinates element in the document, not per geometry.
     */
    static final int MAX_VERTICES = 24000;

    /**
     * Holds only geometries with at least one accepted coordinate list, as an unmodifiable view of
     * the list passed in.
     */
    public final List<TileBounds> features;
    /**
     * Union box of all features in the same units; x may fall outside 0 to 1 after whole-world
     * shifts.
     */
    public final double minX, minY, maxX, maxY;

    /**
     * Each feature is moved by a whole number of worlds so that its centre lies nearest the centre
     * of the box so far. An empty list would leave infinite bounds, but parse never passes one.
     */
    public KmlOverlay(ArrayList<TileBounds> parsed) {
        features = Collections.unmodifiableList(parsed);
        double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
        double top = Double.POSITIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        for (TileBounds feature : parsed) {
            double shift = 0.0;
            // The first feature is taken as is while left is still infinite. Example: box x 0.99
            // to 1.0 and feature 0.0 to 0.01 give rint((1.99 - 0.01) / 2) = rint(0.99) = 1, so the
            // feature counts as 1.0 to 1.01.
            if (Double.isFinite(left)) shift = Math.rint(((left + right) - feature.minX - feature.maxX) / 2.0);
            left = Math.min(left, feature.minX + shift);
            right = Math.max(right, feature.maxX + shift);
            top = Math.min(top, feature.minY);
            bottom = Math.max(bottom, feature.maxY);
        }
        minX = left; minY = top; maxX = right; maxY = bottom;
    }

    /**
     * Throws IOException for oversize input, a DTD, incomplete or out-of-range coordinates, too
     * many vertices, or no usable geometry. The stream is read to its end but not closed.
     */
    public static KmlOverlay parse(InputStream input) throws IOException, XmlPullParserException {
        // Читаем ровно с лимитом размера, XmlPullParser не видит больше 2 МиБ.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before the write, so input of exactly MAX_BYTES is accepted and one
            // byte more fails.
            if (out.size() + read > MAX_BYTES) throw new IOException("Файл больше 2 МиБ");
            out.write(buffer, 0, read);
        }

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // With doctype processing off, a DOCTYPE comes back from nextToken as a DOCDECL token, and
        // the loop rejects it.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        // A null encoding lets the parser detect the encoding from the bytes.
        parser.setInput(new ByteArrayInputStream(out.toByteArray()), null);
        ArrayList<TileBounds> features = new ArrayList<>();
        TileBounds active = null;
        // activeDepth is the depth of the open geometry element, so its own end tag can be told
        // apart from nested end tags. vertices is the running total checked against MAX_VERTICES.
        int activeDepth = -1, vertices = 0;
        // nextToken is used instead of next so that DOCDECL tokens are reported.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            if (event == XmlPullParser.DOCDECL) throw new IOException("DTD в KML не поддерживается");
            if (event == XmlPullParser.END_TAG && active != null && parser.getDepth() == activeDepth) {
                // A geometry with no accepted coordinate list is dropped without error.
                if (!active.items.isEmpty()) features.add(active);
                active = null;
            } else if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Coordinates anywhere below the open geometry, such as in Polygon boundary rings,
                // are added to it. A nested Point, LineString or Polygon does not start a new
                // feature.
                if (active == null && (name.equals("Point") || name.equals("LineString") || name.equals("Polygon"))) {
                    // The geometry kind: 1 is a point, 2 a line, 3 a polygon.
                    int geometryType = name.equals("Point") ? 1 : name.equals("Polygon") ? 3 : 2;
                    active = new TileBounds(geometryType);
                    activeDepth = parser.getDepth();
                } else if (active != null && name.equals("coordinates")) {
                    // nextText leaves the parser on the coordinates end tag, so the loop carries
                    // on after it.
                    String coordinates = parser.nextText().trim();
                    if (coordinates.isEmpty()) continue;
                    // Tuples are split on whitespace, and any third altitude value in a tuple is
                    // ignored.
                    String[] entries = coordinates.split("\\s+");
                    // Counted before parsing, so lists later skipped as too short still use up the
                    // limit.
                    vertices += entries.length;
                    if (vertices > MAX_VERTICES) throw new IOException("Больше 24 000 координат");
                    double[] pairs = new double[entries.length * 2];
                    int count = 0;
                    for (String entry : entries) {
                        String[] xy = entry.split(",");
                        if (xy.length < 2) throw new IOException("Неполные координаты");
                        // KML хранит пары longitude,latitude: первой идёт долгота.
                        double lon = Double.parseDouble(xy[0]);
                        double lat = Double.parseDouble(xy[1]);
                        if (!Double.isFinite(lon) || !Double.isFinite(lat)
                                || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
                            throw new IOException("Недопустимые координаты");
                        }
                        double x = (lon + 180.0) / 360.0;
                        // Each x moves by whole worlds to within half a world of the previous
                        // vertex, so a line crossing the antimeridian stays continuous. Example:
                        // lon 179 gives about 0.9972, then lon -179 gives about 0.0028;
                        // rint(0.9944) = 1, so x becomes about 1.0028.
                        if (count > 0) x += Math.rint(pairs[count - 2] - x);
                        pairs[count++] = x;
                        pairs[count++] = MapCamera.latitudeToY(lat);
                    }
                    // A point needs one pair, a line two and a polygon ring three; shorter lists
                    // are skipped without error.
                    int required = active.geometryType == 1 ? 2 : active.geometryType == 2 ? 4 : 6;
                    if (pairs.length < required) continue;
                    // Later lists of the same geometry, such as inner rings, are shifted by whole
                    // worlds toward the centre of what is already stored, so all lists share one
                    // world copy.
                    double shift = active.items.isEmpty() ? 0.0
                            : Math.rint(((active.minX + active.maxX) / 2.0) - pairs[0]);
                    for (int i = 0; i < pairs.length; i += 2) {
                        pairs[i] += shift;
                        active.minX = Math.min(active.minX, pairs[i]);
                        active.maxX = Math.max(active.maxX, pairs[i]);
                        active.minY = Math.min(active.minY, pairs[i + 1]);
                        active.maxY = Math.max(active.maxY, pairs[i + 1]);
                    }
                    // Each accepted list is stored as interleaved x, y doubles.
                    active.items.add(pairs);
                }
            }
        }
        if (features.isEmpty()) throw new IOException("В KML нет точек, линий или полигонов");
        return new KmlOverlay(features);
    }

    /**
     * Returns null when no feature touches the tile. Otherwise it returns a new mutable 256 by 256
     * ARGB bitmap, copied from base when one is given, with the features drawn in list order.
     */
    public final Bitmap renderTile(int zoom, int x, int y, Bitmap base) {
        // worldSize is the world width in pixels at this zoom, for example 1024 at zoom 2.
        double scale = 1 << zoom, worldSize = 256.0 * scale;
        Bitmap bitmap = null;
        Canvas canvas = null;
        Paint paint = null;
        for (TileBounds feature : features) {
            // KML-точка может лежать на долготе 179.9, а видимый тайл — 0 или -1 повторении мира.
            double spanCenter = (feature.minX + feature.maxX) / 2.0;
            // wrap picks the world copy of the feature closest to the tile centre. Example: zoom
            // 0, tile x 0 and feature centre 1.002 give rint(0.5 - 1.002) = -1, so the feature is
            // drawn near 0.002.
            double wrap = Math.rint(((x + 0.5) / scale) - spanCenter);
            // The test allows a margin of 0.03125 tile, which is 8 pixels and covers the 6-pixel
            // point radius.
            if ((feature.maxX + wrap) * scale < x - 0.03125
                    || (feature.minX + wrap) * scale > x + 1 + 0.03125
                    || feature.maxY * scale < y - 0.03125
                    || feature.minY * scale > y + 1 + 0.03125) continue;
            // The bitmap and paint are created only on the first feature that passes, which is why
            // the method can return null.
            if (canvas == null) {
                bitmap = (base == null ? Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                        : base.copy(Bitmap.Config.ARGB_8888, true));
                canvas = new Canvas(bitmap);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            // Один путь заполняет только полигоны, поэтому внешнее кольцо и дырки обходятся вместе.
            for (double[] ring : feature.items) {
                for (int i = 0; i < ring.length; i += 2) {
                    // Tile-local pixels: at zoom 1, tile x 1, a vertex at x 0.75 maps to 0.75 *
                    // 512 - 256 = 128.
                    float px = (float) (((ring[i] + wrap) * worldSize) - x * 256);
                    float py = (float) ((ring[i + 1] * worldSize) - y * 256);
                    // A point draws a white 6-pixel circle under a 4-pixel one and breaks after
                    // the first vertex of each list, so no path is built for it.
                    if (feature.geometryType == 1) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xffFFFFFF);
                        canvas.drawCircle(px, py, 6.0f, paint);
                        paint.setColor(0xff057C87);
                        canvas.drawCircle(px, py, 4.0f, paint);
                        break;
                    }
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                // Polygon rings are closed. Line lists stay open, and each moveTo starts a new
                // contour, so separate lists are not joined.
                if (feature.geometryType == 3) path.close();
            }
            if (feature.geometryType == 1) continue;
            if (feature.geometryType == 3) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x6042C9BD);
                canvas.drawPath(path, paint);
            }
            // Lines and outlines get a wider, mostly opaque white stroke first, then the 2-pixel
            // stroke on top, which leaves a white halo.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setColor(0xE6FFFFFF);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(2.0f);
            paint.setColor(0xff057C87);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    /**
     * Centres the camera on the overlay box and picks the largest zoom, within 2 to 16, at which
     * the box fills about 78% of the view in both directions. Example: a box 0.01 wide on a
     * 1000-pixel view gives log2(1000 / 0.01 * 0.78 / 256), about log2(304.7), which is about
     * 8.25.
     */
    public final void fitCamera(MapCamera camera, int width, int height) {
        camera.centerLon = MapCamera.wrapLongitude(((minX + maxX) * 180.0) - 180.0);
        camera.centerLat = MapCamera.tileYToLatitude((minY + maxY) / 2.0);
        // Math.max keeps a zero span, such as a single point, from dividing by zero; such a box
        // then hits the zoom cap of 16.
        double zoomX = Math.log(width / Math.max(1e-8, maxX - minX) * 0.78 / 256.0) / Math.log(2.0);
        double zoomY = Math.log(height / Math.max(1e-8, maxY - minY) * 0.78 / 256.0) / Math.log(2.0);
        camera.zoom = MapCamera.clamp(Math.min(zoomX, zoomY), 2.0, 16.0);
        camera.clampState();
        camera.updateValidity(width, height);
    }
}
