/*
 * Runs doWork on whichever thread calls run and remembers that thread, so cancel can interrupt it
 * and doWork can poll isCancelled.
 */
package unnamed;

public abstract class InterruptibleTask implements Runnable {
    /**
     * Volatile so a cancel from another thread sees the thread set by run. Before run it is null,
     * and cancel does nothing.
     */
    private volatile Thread thread;

    public final boolean isCancelled() {
        return this.thread == null ? false : this.thread.isInterrupted();
    }

    @Override
    public final void run() {
        this.thread = Thread.currentThread();
        this.doWork();
    }

    public abstract void doWork();

    public final void cancel() {
        if (this.thread != null) {
            this.thread.interrupt();
        }

    }
}
