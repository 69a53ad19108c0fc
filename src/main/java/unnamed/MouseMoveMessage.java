/*
 * Encodes a pointer position into 13 bytes: the type byte, then x and y as four big-endian bytes
 * each, then four zero bytes.
 */
package unnamed;

/**
 * Message containing a MOTION event of the Mouse, Type indicator: 0x03
 */
public final class MouseMoveMessage extends PointMessage {

    private int x;
    private int y;

    public MouseMoveMessage(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public byte[] encode() {
        final byte[] payload = new byte[13];

        payload[0] = type();

        // An x of 260 (0x104) is written as 00 00 01 04.
        payload[1] = (byte)(x >>> 24);
        payload[2] = (byte)(x >> 16);
        payload[3] = (byte)(x >> 8);
        payload[4] = (byte)x;

        
        // y follows directly, at offsets 5 to 8.
        payload[5] = (byte)(y >>> 24);
        payload[6] = (byte)(y >> 16);
        payload[7] = (byte)(y >> 8);
        payload[8] = (byte)y;
        
        
        // Four trailing bytes, always zero
        payload[9] = 0;
        payload[10] = 0;
        payload[11] = 0;
        payload[12] = 0;

        return payload;
    }

    @Override
    public byte type() {
        return 0x03;
    }
}
