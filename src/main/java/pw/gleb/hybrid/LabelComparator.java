/*
 * Orders either label slots or labels, chosen by kind. Kind 0 compares two slots by the label each
 * one currently points at, using the shared SatelliteOverlay.LABEL_ORDER. Any other kind orders
 * labels by order, then minimum zoom, name, normalized x and normalized y, so only labels equal in
 * all five compare as zero.
 */
package pw.gleb.hybrid;

import java.util.Comparator;

public final class LabelComparator implements Comparator {

    public final int kind;

    public LabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 0: {
                var ll = (LabelSlot) left;
                var rr = (LabelSlot) right;
                // labelCount is each slot's cursor into its labels array, so it must be below
                // labels.length when slots are compared.
                return SatelliteOverlay.LABEL_ORDER.compare(ll.labels[ll.labelCount], rr.labels[rr.labelCount]);
            }
            default: {
                var l = (Label) left;
                var r = (Label) right;
                int result = Integer.compare(l.order, r.order);
                if (result == 0) {
                    result = Integer.compare(l.minZoom, r.minZoom);
                }
                if (result == 0) {
                    result = l.name.compareTo(r.name);
                }
                if (result == 0) {
                    result = Double.compare(l.normX, r.normX);
                }
                if (result == 0) {
                    result = Double.compare(l.normY, r.normY);
                }
                return result;
            }
        }
    }

}
