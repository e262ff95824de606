/*
 * Runnable that makes one of five HybridActivity calls that take only the activity, chosen by the
 * task id given at construction.
 */
package pw.gleb.hybrid;

public final class ActivityTask implements Runnable {
    public final int taskId;
    public final HybridActivity activity;

    public ActivityTask(HybridActivity hybridActivity, int taskId) {
        this.taskId = taskId;
        this.activity = hybridActivity;
    }

    @Override
    public final void run() {
        // Ids 0 to 3 each map to a fixed call; any other id, including a negative one, restores
        // the deadline.
        switch (taskId) {
            case 0:
                HybridActivity.forwardShowPoint(activity);
                return;
            case 1:
                HybridActivity.forwardPopupClose(activity);
                return;
            case 2:
                HybridActivity.forwardGlobePresented(activity);
                return;
            case 3:
                HybridActivity.forwardUpdateMap(activity);
                return;
            default:
                HybridActivity.forwardRestoreDeadline(activity);
                return;
        }
    }
}
