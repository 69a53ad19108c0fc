/*
 * Base for named packets: write puts getName's bytes into the buffer and size counts them.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Packet {
	private static String name = null;

	public String getName() {
		return name;
	}

	public ByteBuffer write(ByteBuffer buffer) {
		buffer.put(getName().getBytes());
		return buffer;
	}

	public int size() {
		return getName().getBytes().length;
	}
}
