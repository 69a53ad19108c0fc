package unnamed;

import java.nio.ByteBuffer;

/**
 * The device's screen: width and height in pixels, its density as scale and its speed in percent.
 * Sent during the handshake and whenever the screen changes.
 */
public final class IntQuadMessage extends AppPacket {
    public int width;
    public int height;
    public int scale;
    public int scalePercent;

    public IntQuadMessage(int width, int height, int scale, int scalePercent) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.scalePercent = scalePercent;
    }

    /**
     * Skips the 4-byte type tag, then reads the four ints.
     */
    public static AppPacket parse(byte[] data) {
        ByteReader reader = new ByteReader(data, 4);
        return new IntQuadMessage(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
    }

    @Override
    public final int getType() {
        // Must match the tag that encode writes first.
        return 2;
    }

    @Override
    public final byte[] encode() {
        // 20 bytes: the tag 2, then width, height, scale and scalePercent as big-endian 4-byte
        // ints, in the order parse reads them.
        return ByteBuffer.allocate(20).putInt(2).putInt(width).putInt(height).putInt(scale).putInt(scalePercent).array();
    }
}
