/*
 * Collects chunks and serializes them into one array: a four-byte big-endian chunk count followed
 * by each chunk's bytes in list order.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChunkList {

	private List<Chunk> chunks = new ArrayList<Chunk>();

	public static boolean isPrintable(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return !Character.isISOControl(c) &&
				c != KeyEvent.CHAR_UNDEFINED &&
				block != null &&
				block != Character.UnicodeBlock.SPECIALS;
	}

	public ChunkList() {
	}

	public ChunkList(List<Chunk> chunks) {
		// Keeps the caller's list itself, so later addChunk calls also change that list.
		this.chunks = chunks;
	}

	public List<Chunk> getChunks() {
		return chunks;
	}

	public void addChunk(Chunk chunk) {
		chunks.add(chunk);
	}

	public byte[] toBytes() {
		List<byte[]> chunkBytes = new ArrayList<byte[]>();
		int totalLength = 0;
		for (Chunk c : chunks) {
			byte[] bb = c.getBytes();
			totalLength += bb.length;
			chunkBytes.add(bb);
		}
		// For example, chunks of 3 and 5 bytes give a 12-byte result that starts 0,0,0,2.
		byte[] result = new byte[totalLength + 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.putInt(chunkBytes.size());
		for (byte[] cb : chunkBytes) {
			buffer.put(cb);
		}
		return result;
	}

}
