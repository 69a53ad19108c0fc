/*
 * Encodes a rectangle into 17 bytes: the type byte followed by left, top, right and bottom, each
 * as four big-endian bytes, so field n occupies offsets 1+4n to 4+4n.
 */
package unnamed;

/**
 * Defines a Rectangle as a Message Type indicator: 0x05
 */
public final class RectMessage extends PointMessage {

    /**
     * Edges are stored as given, with no check of one against another.
     */
    private int left, top, right, bottom;

    public RectMessage(int left, int top, int right, int bottom) {
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;
    }

    @Override
    public byte[] encode() {
        final byte[] payload = new byte[17];

        payload[0] = type();

        payload[1] = (byte)(left >>> 24);
        payload[2] = (byte)(left >> 16);
        payload[3] = (byte)(left >> 8);
        payload[4] = (byte)left;


        payload[5] = (byte)(top >>> 24);
        payload[6] = (byte)(top >> 16);
        payload[7] = (byte)(top >> 8);
        payload[8] = (byte)top;


        // right starts at offset 9, after left and top.
        payload[9] = (byte)(right >>> 24);
        payload[10] = (byte)(right >> 16);
        payload[11] = (byte)(right >> 8);
        payload[12] = (byte)right;


        payload[13] = (byte)(bottom >>> 24);
        payload[14] = (byte)(bottom >> 16);
        payload[15] = (byte)(bottom >> 8);
        payload[16] = (byte)bottom;

        return payload;
    }

    @Override
    public byte type() {
        return 0x05;
    }
}
