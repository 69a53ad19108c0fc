/*
 * Exchanges length-prefixed byte frames with a peer over a TCP connection to a local loopback
 * port. connect opens the socket and waits up to 500 ms for a HELLO frame. After that, send and
 * receive each move one frame: a four-byte big-endian length followed by that many bytes. Until a
 * socket is connected, send returns false and receive returns null. close flushes and closes the
 * socket when connected, and in every case asks the Adb object to release the local port for the
 * target device.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class Transporter
{
    /**
     * Null until connect runs; input and output are taken from it there.
     */
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    public Adb adb;
    public Device target;
    public int localPort;
    public int remotePort;

    /**
     * The localPort argument is ignored; a port comes from ProfileStore.findFreePort, and the remote
     * port is always 19672.
     */
    public Transporter(Adb adb, Device target, int localPort)
    {
        this.adb = adb;
        this.target = target;
        this.localPort = ProfileStore.findFreePort();
        this.remotePort = 19672;
    }

    public final void close()
    {
        if(this.isConnected()) {
            try {
                this.output.flush();
                this.output.close();
                this.socket.close();
            } catch (IOException e) {
                Log.info(this, "Error stopping transporter: " + e);
            }
        }

        // The port is released even when the socket never connected.
        this.adb.releasePort(this.target, this.localPort);
    }

    public final boolean send(byte[] data)
    {
        return this.sendRaw(data, 0, data.length);
    }

    /**
     * Synchronized so frames from concurrent senders never interleave. Example: a 3-byte array
     * goes out as 00 00 00 03 followed by the three bytes. IO errors are logged and reported as
     * false.
     */
    private synchronized boolean sendRaw(byte[] data, int offset, int length)
    {
        if(this.isConnected()) {
            try {
                DataOutputStream out = new DataOutputStream(this.output);
                out.writeInt(length);
                out.write(data, 0, length);
                this.flush();
                return true;
            } catch (IOException e) {
                Log.info(this, "Error sending transporter: " + e);
            }
        }

        return false;
    }

    /**
     * Returns one frame's bytes, or null when not connected, on any IO error other than a timeout,
     * or when the announced length is too large; a SocketTimeoutException reaches the caller.
     */
    public final byte[] receive(int timeout, boolean reportErrors) throws SocketTimeoutException {
        if(!this.isConnected()) {
            return null;
        } else {
            byte[] incomingData = null;
            int oldTimeout = 0;

            try {
                // The existing timeout is saved so the per-call timeout can be undone afterwards.
                oldTimeout = this.socket.getSoTimeout();
            }
            catch (SocketException ex) {
                if (reportErrors) {
                    Log.info(this, "Error receiving from AdbTransporter: " + ex.toString());
                }
            }

            try {
                this.socket.setSoTimeout(timeout);
                DataInputStream in = new DataInputStream(this.input);
                int packetLength = in.readInt();
                // 5242880 bytes is 5 MiB; a larger length is logged and the body is not read.
                if (packetLength > 5242880) {
                    Log.info(this, "Packet is bigger than 5MB, most likely transporters are out of sync");
                }
                else {
                    incomingData = new byte[packetLength];
                    // readFully blocks until the whole body has arrived or the stream ends, within
                    // the socket timeout.
                    in.readFully(incomingData);
                }
            } catch (SocketTimeoutException ex) {
                // SocketTimeoutException is a subclass of IOException, so it has to be caught
                // first to escape the logging catch below.
                throw sneakyThrow(ex);
            }
            catch (IOException ex) {
                if (reportErrors) {
                    Log.info(this, "Error receiving from AdbTransporter: " + ex.toString());
                }
            }

            try {
                // Restores the timeout that was in place before this call.
                this.socket.setSoTimeout(oldTimeout);

                return incomingData;
            }
            catch (SocketException ex) {
                if (reportErrors) {
                    Log.info(this, "Error receiving from AdbTransporter: " + ex.toString());
                }

                return incomingData;
            }
        }
    }

    public final void flush()
    {
        if(this.isConnected()) {
            try {
                this.output.flush();
            } catch (IOException e) {
                Log.info(this, "Error flushing AdbTransporter: " + e);
            }
        }

    }

    public final boolean isConnected()
    {
        return this.socket != null && this.socket.isConnected();
    }

    /**
     * Returns 2 only when the first frame reads exactly HELLO; every failure returns 1, a
     * greeting that does not come within 500 ms too.
     */
    public int connect(boolean reportErrors) {
        try {
            this.socket = new Socket(InetAddress.getLoopbackAddress(), this.localPort);
            this.socket.setTcpNoDelay(true);
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            this.socket.setSoTimeout(500);
            byte[] greeting = this.receive(500, reportErrors);
            if(greeting != null && greeting.length != 0) {
                // The greeting bytes are decoded with the platform's default charset.
                String msg = new String(greeting);
                if(!msg.equals("HELLO")) {
                    return 1;
                } else {
                    // A timeout of zero means later reads block with no time limit.
                    this.socket.setSoTimeout(0);
                    return 2;
                }
            } else {
                return 1;
            }
        } catch (Exception e) {
            if(reportErrors) {
                Log.info(this, "Error connecting transporter: " + e);
            }
            // A peer that stayed silent is not kept: the handshake would wait on it for ever.
            try { this.socket.close(); } catch (Exception ignored) { }

            return 1;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged; the
        // declared RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
