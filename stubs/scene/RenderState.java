// Stand-in for the map engine (modified VTM): the render buffers of a RenderTarget; signal() runs its pending task on a worker.
package scene;

public final class RenderState {
    public final RenderTarget target;
    public BufferPair front, back;

    public RenderState(RenderTarget target) {
        this.target = target;
    }

    public synchronized void signal() {
        notifyAll();
        Runnable task = target.pendingTask;
        if (task == null) return;
        target.pendingTask = null;
        Thread worker = new Thread(task, "LabelWorker");
        worker.setDaemon(true);
        worker.start();
    }
}
