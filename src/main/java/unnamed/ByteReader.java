/*
 * Reads big-endian longs, ints, booleans and length-prefixed strings from a byte array, advancing
 * one shared cursor, so calls must follow the order in which the data was written.
 */
package unnamed;

import java.nio.charset.Charset;

public final class ByteReader {

	public byte[] data;
	public int pos;

	public ByteReader(byte[] data, int size) {
		this.data = data;
		// Reading starts at offset 4, so the read methods never return the first four bytes.
		this.pos = 4;
	}

	public final boolean isEmpty() {
		return data == null || data.length == 0;
	}

	public long readLong() {
		long l = ((data[pos] & 0xFFL) << 56) |
				((data[pos + 1] & 0xFFL) << 48) |
				((data[pos + 2] & 0xFFL) << 40) |
				((data[pos + 3] & 0xFFL) << 32) |
				((data[pos + 4] & 0xFFL) << 24) |
				((data[pos + 5] & 0xFFL) << 16) |
				((data[pos + 6] & 0xFFL) << 8) |
				((data[pos + 7] & 0xFFL) << 0);
		pos += 8;
		return l;
	}

	public int readInt() {
		int i = ((data[pos] & 0xFF) << 24) |
				((data[pos + 1] & 0xFF) << 16) |
				((data[pos + 2] & 0xFF) << 8) |
				((data[pos + 3] & 0xFF) << 0);
		pos += 4;
		return i;
	}

	public boolean readBoolean() {
		// Any nonzero byte reads as true.
		boolean b = (data[pos] & 0xFF) > 0;
		pos++;
		return b;
	}

	public String readString(Charset charset) {
		int len = readInt();
		String string = new String(data, pos, len, charset);
		pos += len;
		return string;
	}

}
