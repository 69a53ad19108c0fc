/*
 * Tracks devices reported by the ADB monitor and keeps a connection to each one through
 * handshakes. Attach and detach events update detectedDevices, and each successful handshake adds
 * to connectedDevices. Every attach starts tryConnect, which runs handshakes as Adb.execute tasks
 * and retries on failure. When a Connection closes, the device leaves the connected list and
 * retries start again from attempt 0. monitor and handshaker are used without null checks and must
 * be set before events arrive; listener may stay null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class DeviceManager implements Connection.CloseListener, Handshaker.HandshakeListener, AdbDeviceMonitor.DeviceListener {
	public Adb adb;
    DeviceListener listener;
	public Handshaker handshaker;
    public AdbDeviceMonitor monitor;
    /**
     * Devices with a completed handshake, whose count goes to onConnectionChanged; detectedDevices
     * counts attached devices for onDeviceCountChanged.
     */
    private List<Device> connectedDevices = new ArrayList<Device>();
    private List<Device> detectedDevices = new ArrayList<Device>();

    public DeviceManager(Adb adb) {
        this.adb = adb;
    }

    public final void onDeviceConnected(Device device) {
        Log.info(this, "Detected device: " + device.serial);
        detectedDevices.add(device);
        if (listener != null)
            listener.onDeviceCountChanged(detectedDevices.size());
        Log.info(this, "Try connect");
        tryConnect(device, 0);
    }

    public final void onDeviceDisconnected(Device device) {
        connectedDevices.remove(device);
        detectedDevices.remove(device);
        if (listener != null)
            listener.onDeviceCountChanged(detectedDevices.size());
    }

    public final void onHandshakeComplete(Transporter transporter, IntQuadMessage config, String clientPackageName) {
        connectedDevices.add(transporter.target);
        Log.debug(this, "Successful handshake with: " + transporter.target.serial);
        Connection connection = new Connection(transporter);
        // Registering this as the close listener is what later routes the connection's loss to
        // onConnectionClosed and its reconnect.
        connection.closeListener = this;
        if (listener != null) {
            // The new count is reported before onHandshake hands over the connection.
            listener.onConnectionChanged(connectedDevices.size(), true, transporter.target);
            listener.onHandshake(connection, config);
        }
    }

    public final void onConnectionClosed(Connection connection) {
        Log.info(this, "Lost connection to: " + connection.transporter.target.serial);
        connectedDevices.remove(connection.transporter.target);
        if (listener != null) {
            listener.onConnectionChanged(connectedDevices.size(), false, connection.transporter.target);
            listener.onConnectionLost(connection);
        }

        // A reconnect restarts the retry budget at 0; tryConnect gives up at once if the device
        // has been detached meanwhile.
        tryConnect(connection.transporter.target, 0);
    }

    /**
     * Handshakes run asynchronously; each failure resubmits with attempt + 1, so at most 11
     * attempts (0 to 10) run before giving up. monitor must be set before the first call.
     */
    void tryConnect(final Device device, final int attempt) {
        if (attempt > 10) {
            Log.info(this, "Could not connect to device despite retries");
            return;
        }

        // Only retry while the device is still attached
        if (monitor.currentDevices.contains(device))
            Adb.execute(new InterruptibleTask() {
                public final void doWork() {
                    // A failed handshake schedules the next attempt from inside this task, so the
                    // attempts for a device run one after another, not in parallel.
                    if (!handshaker.performHandshake(adb, device))
                        tryConnect(device, attempt + 1);
                }
            });
        else
            Log.info(this, "Device no longer connected to computer");
    }

    public interface DeviceListener {
        void onDeviceCountChanged(int count);
        void onConnectionChanged(int numDevices, boolean connect, Device source);
        void onHandshake(Connection connection, IntQuadMessage config);
        void onConnectionLost(Connection lostConnection);
    }
}
