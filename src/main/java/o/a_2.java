/*
 * Formats a coordinate array as a well-known-text LINESTRING. A null or empty array prints
 * "LINESTRING EMPTY". Otherwise each point's a and b fields go through the shared static formatter
 * and are joined as "x y" pairs, separated by commas, inside parentheses. The self-intersection
 * check in p assigns each line's coordinate array to the field a of this class.
 */
package o;

import h.b_2;
import h.c_2;
import h.d_2;

public final class a_2 {
   /**
    * Points in drawing order; may be null, which toString treats the same as an empty array.
    */
   public h.a_2[] a;

   public a_2() {
   }

   @Override
   public final String toString() {
      // dimension and measures are computed here but never used
      if (this.a != null && this.a.length != 0) {
         int dimension = 0;
         h.a_2[] coords = this.a;
         int count = coords.length;

         for(int index = 0; index < count; ++index) {
            h.a_2 c = coords[index];
            dimension = Math.max(dimension, c instanceof b_2 ? 2 : (c instanceof c_2 || !(c instanceof d_2) ? 3 : 4));
         }
      }

      if (this.a != null && this.a.length != 0) {
         int measures = 0;
         h.a_2[] coords = this.a;
         int count = coords.length;

         for(int index = 0; index < count; ++index) {
            h.a_2 c = coords[index];
            measures = Math.max(measures, !(c instanceof b_2) && (c instanceof c_2 || c instanceof d_2) ? 1 : 0);
         }
      }

      h.a_2[] points;
      // Substituting an empty array lets a null field print as LINESTRING EMPTY instead of failing
      // on points.length.
      if (this.a == null) {
         points = new h.a_2[0];
      } else {
         points = this.a;
      }

      StringBuilder builder = new StringBuilder("LINESTRING ");
      if (points.length == 0) {
         builder.append("EMPTY");
      } else {
         builder.append("(");

         // Only the first two ordinates are written, whatever subtype each point has. Example:
         // points (1,2),(3,4) give "LINESTRING (" + f(1) + " " + f(2) + ", " + f(3) + " " + f(4) +
         // ")", where f is formatter.a.
         for(int index = 0; index < points.length; ++index) {
            if (index > 0) {
               builder.append(", ");
            }

            h.a_2 c = points[index];
            double x = c.a;
            double y = c.b;
            m.b_2 formatter = m.b_2.b;
            builder.append(formatter.a(x) + " " + formatter.a(y));
         }

         builder.append(")");
      }

      return builder.toString();
   }
}
