/*
 * Maps screen pixels to longitude and latitude, and solves for the center under a touch, either on
 * a unit sphere seen through a ray camera or on a Web Mercator plane, and chooses between the two.
 * Static helpers give Mercator y, world pixel width, camera distance and ray-sphere hits.
 * pixelError compares both projections on sample points, and maxZoomFor bisects zoom against an
 * error bound. Instance methods read centerLon, centerLat and zoom and branch on flat, which
 * updateValidity sets.
 */
package pw.gleb.hybrid;

/** Camera over either a perspective globe or a flat Web Mercator map. */
public final class MapCamera {
  /**
   * Ray slope at the top and bottom screen edges: a screen y offset is scaled by this over half
   * the screen height.
   */
  public static final double PITCH_TAN = Math.tan(Math.toRadians(20.0D));
  /**
   * Latitude at which normalized Mercator y reaches exactly 0 or 1.
   */
  public static final double MAX_LATITUDE_RAD = Math.toRadians(85.05112878D);
  public double centerLon = 16.37D;
  public double centerLat = 48.21D;
  public double zoom = 2.0D;
  /**
   * A positive value switches to flat near this zoom, zero means always flat, and a negative value
   * lets pixelError decide.
   */
  public int maxZoom = 5;
  /** Forces the flat projection. */
  public boolean locked;
  /** True while the flat projection is in use. */
  public boolean flat;

  /**
   * Camera distance above the sphere surface in sphere radii, chosen so one center pixel covers
   * the same ground as in Mercator; factor is cos(latitude) and val is the world width in pixels.
   * Example: factor 1, height 1000 and val 256 give about 33.7.
   */
  public static double pixelScale(double factor, int height, double val) {
    return factor * 6.283185307179586D * height / (PITCH_TAN * 2.0D * val);
  }

  public static double clamp(double val, double min, double max) {
    return Math.max(min, Math.min(max, val));
  }

  /**
   * Inverse of radiansToY: y 0.5 gives 0 degrees and y 0 gives about 85.05.
   */
  public static double tileYToLatitude(double val) {
    return Math.toDegrees(Math.atan(Math.sinh((1.0D - val * 2.0D) * 3.141592653589793D)));
  }

  public static double latitudeToY(double val) {
    return radiansToY(Math.toRadians(val));
  }

  public static double radiansToY(double val) {
    double maxRad = clamp(val, -MAX_LATITUDE_RAD, MAX_LATITUDE_RAD);
    // Normalized Mercator y with 0 at the top; 0 radians gives 0.5.
    return 0.5D - Math.log(Math.tan(maxRad / 2.0D + 0.7853981633974483D)) / 6.283185307179586D;
  }

  /** Largest pixel offset between the globe and the flat projection over a grid of screen points. */
  public static double pixelError(double lat, double val, int width, int height) {
    // Infinity makes maxZoomFor and updateValidity treat this size as never fitting.
    if (width <= 0 || height <= 0) return 1.0D / 0.0;
    double latRad = Math.toRadians(clamp(lat, -85.05112878D, 85.05112878D));
    double sin = Math.sin(latRad);
    double cos = Math.cos(latRad);
    double zoomScale = zoomToScale(val);
    double scale = pixelScale(cos, height, zoomScale);
    double halfWidth = width * 0.5D;
    double halfHeight = height * 0.5D;
    double dx = halfWidth * PITCH_TAN / halfHeight;
    // If the corner ray misses the sphere, the error is reported as infinite.
    if (!Double.isFinite(intersectionFactor(dx, PITCH_TAN, scale))) return 1.0D / 0.0;
    double centerY = radiansToY(latRad);
    double maxErr = 0.0D;

    // Samples nine points on the right half only: three in each of the top and bottom rows and the
    // right edge of the three middle rows, with py running from -halfHeight to halfHeight.
    for (int sy = -2; sy <= 2; sy++) {
      double py = sy * halfHeight * 0.5D;
      // Negated because screen y grows downward while the ray slope grows upward.
      double roadTan = -sy * PITCH_TAN * 0.5D;
      int sxStart = (Math.abs(sy) == 2) ? 0 : 2;
      for (int sxVal = sxStart; sxVal <= 2; sxVal++) {
        double px = sxVal * dx * 0.5D;
        double factor = intersectionFactor(px, roadTan, scale);
        double axis1 = factor * roadTan;
        double axis2 = 1.0D + scale - factor;
        double vx = factor * px;
        // The hit point is rotated by the center latitude, and atan2 gives its longitude offset.
        double vy = axis2 * cos - axis1 * sin;
        double lon = Math.atan2(vx, vy);
        double pointLat = asinClamp(axis1, axis2, sin, cos);
        // Globe offsets are turned into Mercator pixels and compared with the pixel the flat map
        // would use.
        double actualLon = lon * zoomScale / 6.283185307179586D;
        double errLon = sxVal * halfWidth * 0.5D;
        double errY = (radiansToY(pointLat) - centerY) * zoomScale - py;
        maxErr = Math.max(maxErr, Math.hypot(actualLon - errLon, errY));
      }
    }
    return maxErr;
  }

  public static double intersectionFactor(double px, double py, double scale) {
    // Casts the ray (px, py, 1) from a camera 1+scale from the center of a unit sphere and returns
    // the nearer hit distance along it, or NaN on a miss. Example: px=py=0 gives scale, the
    // surface straight ahead.
    double tanVal = (scale + 2.0D) * scale;
    double radicand = 1.0D - tanVal * (py * py + px * px);
    return (radicand < 0.0D) ? Double.NaN : (tanVal / (Math.sqrt(radicand) + scale + 1.0D));
  }

  public static double asinClamp(double x, double y, double sin, double cos) {
    // The clamp stops rounding just past 1 from turning asin into NaN.
    return Math.asin(clamp(sin * y + cos * x, -1.0D, 1.0D));
  }

  public static double maxZoomFor(double lat, double maxErr, int width, int height) {
    // Returns NaN when the bound is unusable or even zoom 19 misses it, and 0 when zoom 0 already
    // fits.
    if (!Double.isFinite(maxErr) || maxErr <= 0.0D || pixelError(lat, 19.0D, width, height) > maxErr) return Double.NaN;
    if (pixelError(lat, 0.0D, width, height) <= maxErr) return 0.0D;
    double target = 19.0D;
    double current = 0.0D;

    // Keeps target passing and current failing; 32 halvings narrow the range of 19 to about 4e-9.
    for (int i = 0; i < 32; i++) {
      double mid = (current + target) * 0.5D;
      if (pixelError(lat, mid, width, height) <= maxErr) {
        target = mid;
      } else {
        current = mid;
      }
    }
    return target;
  }

  public static double zoomToScale(double val) {
    // World width in pixels: zoom 0 gives 256 and zoom 2 gives 1024.
    return 256.0D * Math.pow(2.0D, val);
  }

  public static double wrapLongitude(double lon) {
    // The result lies in [-180, 180): 190 gives -170 and 180 gives -180.
    return lon - Math.floor((180.0D + lon) / 360.0D) * 360.0D;
  }

  public final void setCenterFromTouch(double[] touch, float screenX, float screenY, int width, int height) {
    // Moves the center so that touch = {lon, lat} in degrees sits under the given screen pixel.
    double zoomScale = zoomToScale(zoom);

    if (flat) {
      centerLon = wrapLongitude(touch[0] - 360.0D * (screenX - width * 0.5D) / zoomScale);
      // Works in normalized Mercator y, then converts back to latitude.
      double ty = latitudeToY(touch[1]) - (screenY - height * 0.5D) / zoomScale;
      centerLat = clamp(tileYToLatitude(ty), -85.05112878D, 85.05112878D);
      return;
    }

    // Ray slopes, with y flipped so that up is positive.
    double ltx = PITCH_TAN * (screenX * 2.0D - width) / height;
    double lty = PITCH_TAN * (height - screenY * 2.0D) / height;

    // Iterate so the touched point stays under the finger on the globe.
    for (int i = 0; i < 5; i++) {
      double latRad = Math.toRadians(centerLat);
      double sinLat = Math.sin(latRad);
      double cosLat = Math.cos(latRad);
      double pixelScale = pixelScale(cosLat, height, zoomScale);
      double inter = intersectionFactor(ltx, lty, pixelScale);
      // If the pixel misses the sphere, the center from the last pass is kept.
      if (!Double.isFinite(inter)) break;
      double v2 = 1.0D + pixelScale - inter;
      double vy = asinClamp(inter * lty, v2, sinLat, cosLat);
      double lat = Math.toDegrees(vy);
      double vx = Math.atan2(inter * ltx, v2 * cosLat - inter * lty * sinLat);
      centerLon = wrapLongitude(touch[0] - Math.toDegrees(vx));
      // Shifts the center latitude by the mismatch and stops once it changes by less than 1e-10.
      double tempLat = clamp(centerLat + touch[1] - lat, -85.05112878D, 85.05112878D);
      if (Math.abs(tempLat - centerLat) < 1.0E-10D) break;
      centerLat = tempLat;
    }
  }

  public final double getPixelScale(int height) {
    return pixelScale(Math.cos(Math.toRadians(centerLat)), height, zoomToScale(zoom));
  }

  public final void clampState() {
    // Uses the same 0 to 19 range that maxZoomFor searches.
    zoom = clamp(zoom, 0.0D, 19.0D);
    centerLat = clamp(centerLat, -85.05112878D, 85.05112878D);
    centerLon = wrapLongitude(centerLon);
  }

  /**
   * Returns {lon, lat} in degrees, or null when the pixel's ray misses the globe; flat comes from
   * the caller, not from the field.
   */
  public final double[] screenToLatLon(float x, float y, int width, int height, boolean flat) {
    if (flat) {
      double scale = zoomToScale(zoom);
      return new double[] {
        wrapLongitude((x - width * 0.5D) * 360.0D / scale + centerLon),
        tileYToLatitude((y - height * 0.5D) / scale + latitudeToY(centerLat))
      };
    }

    double ltx = PITCH_TAN * (x * 2.0D - width) / height;
    double lty = PITCH_TAN * (height - y * 2.0D) / height;
    double pixelScale = getPixelScale(height);
    double inter = intersectionFactor(ltx, lty, pixelScale);
    if (!Double.isFinite(inter)) return null;

    double latRad = Math.toRadians(centerLat);
    double sinLat = Math.sin(latRad);
    double cosLat = Math.cos(latRad);
    double v2 = 1.0D + pixelScale - inter;
    double lon = centerLon + Math.toDegrees(Math.atan2(inter * ltx, v2 * cosLat - inter * lty * sinLat));
    return new double[] { wrapLongitude(lon), Math.toDegrees(asinClamp(inter * lty, v2, sinLat, cosLat)) };
  }

  public final void updateValidity(int width, int height) {
    if (locked || maxZoom == 0) {
      flat = true;
    } else if (maxZoom > 0) {
      // Hysteresis: with maxZoom 5 the globe turns flat at zoom 5 and only returns at zoom 4.5 or
      // below.
      flat = flat ? (zoom > maxZoom - 0.5D) : (zoom >= maxZoom);
    } else {
      // It takes one pixel of error to turn flat and two to stay flat.
      flat = pixelError(centerLat, zoom, width, height) <= (flat ? 2.0D : 1.0D);
    }
  }
}
