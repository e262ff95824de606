/*
 * Decides whether a geometry passes a per-type check, and records in c any coordinate that makes
 * it fail. Method a dispatches on type. Empty geometries and single points pass. i_2 and k_2 go to
 * b. A point group fails on its first repeated coordinate. For p_2, each line that the filter
 * collects is checked with b. A g_2 recurses into its members. Method b turns each member line
 * into chains, indexes their envelopes in a packed R-tree, and lets the finder test each
 * overlapping pair of chains. The first intersection it records ends the search. Field c must be
 * assigned before a or b runs, because the constructor leaves it null.
 */
package p;

import Z.d_2;

import a.o_2;

import h.e_2;
import h.f_2;
import h.g_2;
import h.i_2;
import h.j;
import h.k_2;
import h.l_2;
import h.n_2;
import h.p_2;

import java.util.ArrayList;
import java.util.HashSet;

import l.b_2;
import l.c_2;

public final class a_2 {
    public boolean b = false;
    /**
     * Passed to the finder as its first argument. The constructor always sets it to true and does
     * not use its geometry argument.
     */
    public final boolean a;
    /**
     * Receives the failing coordinate, either a repeated point from a or whatever the finder adds.
     * It is also the finder's output list.
     */
    public ArrayList c;

    public a_2(j geometry) {
        this.a = true;
    }

    public final boolean a(f_2 geometry) {
        // An empty geometry of any type passes before the type dispatch.
        if (geometry.u()) {
            return true;
        } else if (geometry instanceof n_2) {
            return true;
        } else if (geometry instanceof i_2) {
            return this.b(geometry);
        } else if (geometry instanceof k_2) {
            return this.b(geometry);
        } else if (geometry instanceof l_2) {
            // Every part is cast to n_2. Coordinates are compared through the HashSet's equals and
            // hashCode, and the first repeat is stored in c before returning false. Example: parts
            // (0,0),(1,1),(0,0) fail at index 2, with (0,0) added to c.
            l_2 pointGroup = (l_2) geometry;
            if (!pointGroup.u()) {
                HashSet seen = new HashSet();
                int index = 0;

                while (true) {
                    f_2[] parts = pointGroup.d;
                    if (index >= parts.length) {
                        break;
                    }

                    n_2 point = (n_2) parts[index];
                    h.a_2 coordinate = point.m();
                    if (seen.contains(coordinate)) {
                        this.c.add(coordinate);
                        return false;
                    }

                    seen.add(coordinate);
                    ++index;
                }
            }

            return true;
        } else if (geometry instanceof p_2) {
            // Applying the filter through c() fills lines. Each collected element is checked with
            // b, and the first failing one ends the check.
            ArrayList lines = new ArrayList();
            o_2 filter = new o_2(1);
            filter.g = lines;
            geometry.c(filter);
            int index = 0;

            for (int count = lines.size(); index < count; ++index) {
                if (!this.b((f_2) lines.get(index))) {
                    return false;
                }
            }

            return true;
        } else if (geometry instanceof g_2) {
            // Members of a collection are checked recursively with a, stopping at the first member
            // that fails.
            for (int index = 0; index < geometry.r(); ++index) {
                if (!this.a(geometry.q(index))) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Each member returned by q(index) is cast to i_2, so the geometry must consist of lines. The
     * coordinate array of each line becomes the a field of a new o.a_2.
     */
    public final boolean b(f_2 geometry) {
        if (geometry.u()) {
            return true;
        } else {
            ArrayList segmentStrings = new ArrayList();

            for (int index = 0; index < geometry.r(); ++index) {
                h.a_2[] linePoints = ((i_2) geometry.q(index)).d.c;
                o.a_2 segmentString = new o.a_2();
                segmentString.a = linePoints;
                segmentStrings.add(segmentString);
            }

            d_2 finder = new d_2(this.a, this.c);
            ArrayList chains = new ArrayList();
            // The tree starts unbuilt, with b false and an empty pending item list in c. Items may
            // be added only while b is false, which the assertion in the loop below checks.
            l.d_2 tree = new l.d_2();
            tree.b = false;
            tree.c = new ArrayList();
            tree.d = 10;
            int stringCount = segmentStrings.size();
            int chainId = 0;

            // split each line into chains and add their envelopes to the tree
            for (int stringIndex = 0; stringIndex < stringCount; ++stringIndex) {
                o.a_2 segmentString = (o.a_2) segmentStrings.get(stringIndex);
                h.a_2[] points = segmentString.a;
                ArrayList stringChains = new ArrayList();
                int start = 0;

                while (true) {
                    int next;
                    // next advances while d holds for consecutive points, and stops at the first
                    // pair where it does not.
                    for (next = start; next < points.length - 1; ++next) {
                        if (!points[next].d(points[next + 1])) {
                            break;
                        }
                    }

                    int end;
                    // If such a pair exists, the chain keeps extending while t gives that pair's
                    // value, and pairs where d holds are passed over. end is the index just before
                    // t changes. Example: t is the same for pairs 0-1 and 1-2 but differs for 2-3,
                    // so last is 3 and end is 2. If no such pair exists, the rest of the array
                    // forms one chain.
                    if (next < points.length - 1) {
                        int direction = Z.f_2.t(points[next], points[next + 1]);
                        int last;
                        for (last = start + 1; last < points.length; ++last) {
                            int previous = last - 1;
                            if (!points[previous].d(points[last]) && Z.f_2.t(points[previous], points[last]) != direction) {
                                break;
                            }
                        }

                        end = last - 1;
                    } else {
                        end = points.length - 1;
                    }

                    k.a_2 chain = new k.a_2();
                    chain.d = null;
                    chain.a = points;
                    chain.b = start;
                    chain.c = end;
                    chain.e = segmentString;
                    stringChains.add(chain);
                    // Chains are numbered only after the whole line has been split. Ids keep
                    // rising across all lines, which the f comparison below relies on.
                    if (end >= points.length - 1) {
                        int chainCount = stringChains.size();

                        for (int chainIndex = 0; chainIndex < chainCount; ++chainIndex) {
                            k.a_2 added = (k.a_2) stringChains.get(chainIndex);
                            added.f = chainId++;
                            e_2 envelope = added.b();
                            // A chain whose envelope satisfies j() is left out of the tree but
                            // still kept in chains. It can still run a query, but no query will
                            // return it.
                            if (!envelope.j()) {
                                Z.f_2.m("Cannot insert items into an STR packed R-tree after it has been built.", !tree.b);
                                ArrayList items = tree.c;
                                b_2 item = new b_2();
                                item.a = envelope;
                                item.b = added;
                                items.add(item);
                            }

                            chains.add(added);
                        }
                        break;
                    }

                    // The next chain starts at the previous end point, so consecutive chains share
                    // one point and no segment is skipped.
                    start = end;
                }
            }

            T.b_2 action = new T.b_2(6, false);
            action.b = finder;
            int chainCount = chains.size();

            chainLoop:
            for (int chainIndex = 0; chainIndex < chainCount; ++chainIndex) {
                k.a_2 queryChain = (k.a_2) chains.get(chainIndex);
                e_2 searchEnvelope = queryChain.b();
                // build the tree on first use
                synchronized (tree) {
                    if (!tree.b) {
                        c_2 root;
                        // With no items the root is an empty node; otherwise it is built from the
                        // items by a(items, -1). Dropping the item list and setting b makes every
                        // later insert fail the assertion.
                        if (tree.c.isEmpty()) {
                            root = new c_2();
                            root.a = new ArrayList();
                            root.b = null;
                        } else {
                            root = tree.a(tree.c, -1);
                        }

                        tree.a = root;
                        tree.c = null;
                        tree.b = true;
                    }
                }

                ArrayList overlapping = new ArrayList();
                boolean isEmpty;
                if (tree.b) {
                    isEmpty = tree.a.a.isEmpty();
                } else {
                    isEmpty = tree.c.isEmpty();
                }

                // The tree is searched only when it has entries and g holds between the root
                // bounds and the search envelope.
                if (!isEmpty && ((e_2) tree.a.getBounds()).g(searchEnvelope)) {
                    l.d_2.c(searchEnvelope, tree.a, overlapping);
                }

                int overlapCount = overlapping.size();
                int overlapIndex = 0;

                // stop as soon as the finder has recorded an intersection
                do {
                    if (overlapIndex >= overlapCount) {
                        continue chainLoop;
                    }

                    k.a_2 testChain = (k.a_2) overlapping.get(overlapIndex);
                    ++overlapIndex;
                    // Testing only chains with a larger id compares each unordered pair once and
                    // never compares a chain with itself.
                    if (testChain.f > queryChain.f) {
                        queryChain.a(queryChain.b, queryChain.c, testChain, testChain.b, testChain.c, action);
                    }
                } while (finder.h.size() <= 0);

                // Reached only when the do-while loop exits because the finder recorded something,
                // which ends the outer loop early.
                break;
            }

            // Passes only if the finder recorded nothing across all chain pairs.
            return finder.h.size() <= 0;
        }
    }
}
