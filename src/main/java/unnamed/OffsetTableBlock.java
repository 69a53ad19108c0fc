/*
 * Parses a table of four-byte ids mapped to unsigned 32-bit offsets. write adds nothing, and size
 * counts the name plus eight bytes per entry: three entries give 4 + 24 = 28.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class OffsetTableBlock extends Packet {
	public Map<String, Long> offsets = new HashMap<String, Long>();

	public static Packet read(ByteBuffer buffer) {
		OffsetTableBlock block = new OffsetTableBlock();

		int offsetSize = buffer.getInt();
		for (int i = 0; i < offsetSize / 2; i++) {
			String id = new String(new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()});
			// The mask keeps offsets above 2^31 positive.
			Long offset = buffer.getInt() & 0xFFFFFFFFL;
			block.offsets.put(id, offset);
		}

		return block;
	}

	public ByteBuffer write(ByteBuffer buffer) {
		return buffer;
	}

	public int size() {
		return super.size() + offsets.size() * 8;
	}

	public String getName() {
		return "DSOP%4I".substring(0, 4);
	}
}
