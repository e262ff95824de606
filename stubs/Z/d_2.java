// Stand-in for JTS IsSimpleOp's intersection finder: tests segment pairs with
// org.locationtech.jts.algorithm.RobustLineIntersector.
package Z;

import java.util.List;

import org.locationtech.jts.algorithm.RobustLineIntersector;
import org.locationtech.jts.geom.Coordinate;

public final class d_2 {
    private final RobustLineIntersector li = new RobustLineIntersector();
    private final boolean closedEndpointsInInterior;
    public final List h;

    public d_2(boolean closedEndpointsInInterior, List intersections) {
        this.closedEndpointsInInterior = closedEndpointsInInterior;
        h = intersections;
    }

    public void a(o.a_2 line0, int segment0, o.a_2 line1, int segment1) {
        boolean sameLine = line0 == line1;
        if (sameLine && segment0 == segment1) {
            return;
        }
        li.computeIntersection(point(line0, segment0), point(line0, segment0 + 1),
            point(line1, segment1), point(line1, segment1 + 1));
        if (!li.hasIntersection()) {
            return;
        }
        boolean found = li.isInteriorIntersection() || li.getIntersectionNum() >= 2;
        if (!found && !(sameLine && Math.abs(segment1 - segment0) <= 1)) {
            boolean end0 = isEndpoint(line0, segment0, 0);
            boolean end1 = isEndpoint(line1, segment1, 1);
            found = !(end0 && end1) || closedEndpointsInInterior && !sameLine && (end0 || end1);
        }
        // Every intersection found is added to the list. The JTS finder can be told to stop after
        // the first one when not finding all; this one has no such stop.
        if (found) {
            h.add(li.getIntersection(0));
        }
    }

    private boolean isEndpoint(o.a_2 line, int segment, int liSegment) {
        return li.getIntersection(0).equals2D(li.getEndpoint(liSegment, 0)) ? segment == 0 : segment + 2 == line.a.length;
    }

    private static Coordinate point(o.a_2 line, int index) {
        return new Coordinate(line.a[index].a, line.a[index].b);
    }
}
