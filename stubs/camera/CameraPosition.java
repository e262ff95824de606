// Stand-in for the map engine (modified VTM): the map position (VTM MapPosition); z is the scale.
package camera;

public class CameraPosition extends pointer.PointerSampler {
    public double z;
}
