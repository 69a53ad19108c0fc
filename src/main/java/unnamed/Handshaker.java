package unnamed;

import java.net.SocketTimeoutException;

/**
 * Performs the handshake between server and client.
 */
public final class Handshaker
{
	public interface HandshakeListener
	{
		void onHandshakeComplete(Transporter transporter, IntQuadMessage initialMessage, String clientPackageName);
	}
	public HandshakeListener listener;
	
	/**
	 * Connects the given device and performs all necessary initialization steps.
	 * @param adb instance
	 * @param device to connect
	 * @return true if the setup was successful
	 */
	public final boolean performHandshake(Adb adb, Device device)
	{
		Log.info(this, "New device: " + device.serial);
		
		// The remote port is fixed; the forward targets this port on the device.
		Transporter transporter = new Transporter(adb, device, 19672);
		
		// Ensure transport is ready before continuing
		waitForTransporter(transporter, 30);
		
		if (!transporter.isConnected())
		{
			Log.info(this, "Could not connect transporter in time");
			transporter.close();
			return false;
		}
		else
			Log.info(this, "Transporter connected: " + device.serial);
		
		// Handshake
		// ---------
		// #1 Send handshake; version code
		String handshakeString = "Server " + AppInfo.getVersionCode();
		if (!transporter.send(handshakeString.getBytes()))
		{
			Log.info(this, "Error sending HS: " + device.serial);
			transporter.close();
			return false;
		}

		// Although we continue directly here and perform nothing special in between, we have to flush
		// the stream to ensure the data is really sent over the transporter
		transporter.flush();
		
		Log.info(this, "Sent HS: " + device.serial);
		
		// #2 Receive handshake confirmation
		byte[] data = null;
		// A timeout leaves data null and falls through to the error branch; so do the receives below.
		try { data = transporter.receive(0, true); } catch (SocketTimeoutException e) { Log.info(this, "While receiving HS: " + e);}
		if (data == null)
		{
			Log.info(this, "Error receiving HS: " + device.serial);
			transporter.close();
			return false;
		}
		Log.info(this, "Received HS: " + device.serial);
		String response = new String(data);
		// Only the prefix is checked; the client's version after "Client" is not compared.
		if (!response.startsWith("Client"))
		{
			Log.info(this, "HS response mismatch: " + device.serial);
			transporter.close();
			return false;
		}
		
		// #3 Receive package name
		try { data = transporter.receive(0, true); } catch (SocketTimeoutException e) { data = null; Log.info(this, "While receiving package name: " + e);}
		if (data == null)
		{
			Log.info(this, "Error receiving package name: " + device.serial);
			transporter.close();
			return false;
		}
		// We have the package name at this point!
		String clientPackageName = new String(data);
		// The package name is recorded with ADB before the handshake completes, so it stays set
		// even if later steps fail.
		adb.setPackageName(device, clientPackageName);
		
		// #4 Receive device id
		try { data = transporter.receive(0, true); } catch (SocketTimeoutException e) { data = null; Log.info(this, "While receiving device id: " + e);}
		if (data == null)
		{
			Log.info(this, "Error receiving device id: " + device.serial);
			transporter.close();
			return false;
		}
		device.deviceId = new String(data);
		
		// #5 Receive configuration packet
		IntQuadMessage initialMessage = null;
		// A config packet that is not an IntQuadMessage is an error like a missing one.
		try { initialMessage = (IntQuadMessage)AppPacket.decode(transporter.receive(0, true)); } catch (SocketTimeoutException | ClassCastException e) { Log.info(this, "While receiving config: " + e);}
		if (initialMessage == null)
		{
			Log.info(this, "Error receiving config: " + device.serial);
			transporter.close();
			return false;
		}
		
		// Ownership of the open transporter passes to the listener; without one it is left open.
		if (listener != null)
			listener.onHandshakeComplete(transporter, initialMessage, clientPackageName);
		
		Log.info(this, "Successful HS: " + device.serial);
		return true;
	}
	
	/**
	 * Waits for the transporter to be connected by forwarding and trying to
	 * connect the socket.
	 * @param maxTimeoutSeconds
	 */
	private void waitForTransporter(Transporter transporter, int maxTimeoutSeconds)
	{
		final int SLEEP_MILLISECONDS = 200;
		
		long waitedFor = 0;
		long startTime = System.currentTimeMillis();
		// The limit is always 30 seconds; maxTimeoutSeconds is not used.
		while (waitedFor < 30 * 1000)
		{
			int ret = 0;
			if (transporter.adb.forward(transporter.target, transporter.localPort, "tcp:" + transporter.remotePort))
			{
				 ret = transporter.connect(false);
			}
			
			// 0 is an ADB forward failure and stops waiting, 1 is a socket failure and retries, 2
			// is success.
			switch (ret)
			{
			case 0:
				Log.info(this, "Could not connect transporter due to ADB error");
				return;
			case 1:
				Log.info(this, "Could not connect transporter due to socket error");
				break;
			case 2:
				return;
			}
			try { Thread.sleep(SLEEP_MILLISECONDS); } catch (InterruptedException e) { }
			// Uses elapsed wall time so slow connect attempts count toward the limit.
			waitedFor = System.currentTimeMillis() - startTime;
		}
	}
}
