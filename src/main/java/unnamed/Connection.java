package unnamed;

/**
 * Listens for incoming packets over a {@link Transporter} instance.
 */
public class Connection implements ReceiveLoop.Listener
{
	public interface PacketListener
	{
		void onPacket(Connection connection, AppPacket message);
	}
	PacketListener packetListener;
	
	public interface CloseListener
	{
		/**
		 * Called when a connection was closed. At this point, the connection is
		 * already disposed and should not be used anymore.
		 * @param connection
		 */
		void onConnectionClosed(Connection connection);
	}
	CloseListener closeListener;
	
	Transporter transporter;
	ReceiveLoop receiveLoop;
	
	/**
	 * Creates a new connection using the given transporter for communication.
	 * @param transporter
	 */
	public Connection(Transporter transporter)
	{
		this.transporter = transporter;
	}
	
	/**
	 * Sends the given data bytes over the given transporter. The connection is
	 * closed if sending fails.
	 * @param data
	 */
	public final boolean send(byte[] data)
	{
		// Always returns true, even when sending failed and the connection was closed.
		if (!transporter.send(data))
			close();
		return true;
	}
	
	/**
	 * Encodes and sends the given message.
	 * @param message
	 */
	public final boolean sendPacket(AppPacket message)
	{
		byte[] encoded = message.encode();
		return send(encoded);
	}
	
	void close()
	{
		// Cancels the receive loop before notifying, so no more packets arrive after
		// onConnectionClosed.
		if (receiveLoop != null)
			receiveLoop.cancel();
		if (closeListener != null)
			this.closeListener.onConnectionClosed(this);
	}
	
	public final Device getDevice()
	{
		return transporter.target;
	}

	@Override
	public void onData(byte[] data)
	{
		AppPacket message = AppPacket.decode(data);
		// An undecodable packet closes the connection.
		if (message == null)
			close();
		else if (packetListener != null)
			packetListener.onPacket(this, message);
		else
			Log.info(this, "No listener for packet of type: " + message.getType());
	}

	@Override
	public void onFailure()
	{
		close();
	}
}
