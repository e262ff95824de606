package pw.gleb.hybrid;

public final class MapOptions {
    public boolean enabled;
    public String name;
    public String url;
    public String prefix = "";
    public float priority;
    public boolean visible;
    public float minLon, minLat;
    public float maxLon, maxLat;
    public String attribution;
    public int flags;

    /** Sets each result bit when both of its paired bits in flags are clear. */
    public final int computeFlags() {
        // For example, flags 0x1 clears result bits 0x1 and 0x2 and gives 0xC. Flags 0 gives 0xF.
        int f = flags;
        return ((f & 0x9) == 0 ? 0x1 : 0)
                | ((f & 0x3) == 0 ? 0x2 : 0)
                | ((f & 0x6) == 0 ? 0x4 : 0)
                | ((f & 0xC) == 0 ? 0x8 : 0);
    }
}
