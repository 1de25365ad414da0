/*
 * Runs queued tasks one at a time: dispatchNext takes the head task only while no task is running,
 * marks it started and executes it.
 */
package pdf.reader.util;

import java.util.ArrayList;
import java.util.List;

public final class CallbackQueue {

    public final List<QueuedTask> queue = new ArrayList<>();
    public boolean running = false;

    public CallbackQueue() {}

    public final void dispatchNext() {

        if (running) return;
        if (queue.size() > 0) {
            QueuedTask task = queue.remove(0);
            running = true;
            task.started = true;
            task.execute();
        }

    }

    public abstract static class QueuedTask {

        public CallbackQueue owner = null;
        public boolean started = false;

        public QueuedTask() {}

        public void cancel() {
            // Only a task that has not started and still has an owner is removed; after dispatch,
            // cancel does nothing.
            if (!started && owner != null) {
                owner.queue.remove(this);
                owner = null;
            }
        }

        // Runs the task once it has been taken from the queue.
        public abstract void execute();

    }

}
