package unnamed;

import java.net.SocketTimeoutException;

/**
 * Reads frames from a Transporter and hands each to the listener until reading fails or the loop
 * is cancelled; the transporter is closed when the loop ends.
 */
public final class ReceiveLoop extends InterruptibleTask {

    public interface Listener {
        void onData(byte[] data);
        void onFailure();
    }

    private final Transporter transporter;
    private final Listener listener;

    public ReceiveLoop(Transporter transporter, Listener listener) {
        this.transporter = transporter;
        this.listener = listener;
    }

    @Override
    public void doWork() {
        while (!isCancelled()) {
            byte[] data = null;
            try {
                data = transporter.receive(0, !isCancelled());
            } catch (SocketTimeoutException e) {
                // No timeout is set, so reading only ends with data or a failure.
            }
            // Checked before the null test so that a read ended by cancelling is not reported as a
            // failure.
            if (isCancelled()) {
                break;
            }
            if (data == null) {
                listener.onFailure();
                break;
            }
            listener.onData(data);
        }
        // Reached after a cancel or a failure, so listeners do not close the transporter
        // themselves.
        transporter.close();
    }
}
