package pw.gleb.hybrid;

public final class Tiles {
    /** One snapshot request: the Surface to copy and the Consumer that receives the bytes. */
    public static final class Callback {
        public final Object surface, consumer;

        public Callback(Object surface, Object consumer) {
            this.surface = surface;
            this.consumer = consumer;
        }
    }
}
