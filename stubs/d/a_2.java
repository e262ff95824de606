// Stand-in for mapbox-vector-tile MvtReader: its ring classifier (see Z.b_2).
package d;

public final class a_2 {
    public static final Z.b_2 a = new Z.b_2("RING_CLASSIFIER_V2_1");
}
