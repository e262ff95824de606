// Stand-in for the map engine (modified VTM): the built-in themes (VTM VtmThemes).
package M;

public enum a_2 {
    OPENMAPTILES
}
