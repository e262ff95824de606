package pw.gleb.hybrid;

public final class Atlas {
    /** A tile uploaded to one globe atlas slot, with the id of its upload. */
    public static final class Slot {
        public final Object key;
        public final int requestId;
        public final int kind;

        public Slot(Object key, int requestId, int kind) {
            this.key = key;
            this.requestId = requestId;
            this.kind = kind;
        }
    }
}
