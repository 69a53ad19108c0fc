/*
 * Encodes a mouse button event into 14 bytes: the type byte, then the button, a pressed flag and
 * the x and y position, with each int written high byte first; read rebuilds the message from the
 * same field order.
 */
package unnamed;

public final class MouseButtonMessage extends PointMessage {

    private int button;
    private boolean pressed;
    private int x;
    private int y;

    public MouseButtonMessage(int button, boolean pressed, int x, int y) {
        this.button  = button;
        this.pressed = pressed;
        this.x       = x;
        this.y       = y;
    }

    @Override
    public byte[] encode() {
        final byte[] payload = new byte[14];

        payload[0] = type();

        // Big-endian split: a button value of 3 becomes 00 00 00 03.
        payload[1] = (byte)(button >>> 24);
        payload[2] = (byte)(button >> 16);
        payload[3] = (byte)(button >> 8);
        payload[4] = (byte)button;


        payload[5] = (byte)(pressed ? 1 : 0);
        
        payload[6] = (byte)(x >>> 24);
        payload[7] = (byte)(x >> 16);
        payload[8] = (byte)(x >> 8);
        payload[9] = (byte)x;

        
        payload[10] = (byte)(y >>> 24);
        payload[11] = (byte)(y >> 16);
        payload[12] = (byte)(y >> 8);
        payload[13] = (byte)y;

        return payload;
    }

    @Override
    public byte type() {
        return 0x04;
    }

    @Override
    public String toString() {
        return "Mouse Button " + button + ": " + (pressed ? "DOWN" : "UP") + "@" + x + "," + y;
    }

    public static MouseButtonMessage read(ByteReader data) {
        // Returns null rather than reading from absent or empty data.
        if (data == null || data.isEmpty()) return null;

        // Fields are read in the order encode writes them after the type byte, so both sides must
        // change together.
        int button = data.readInt();
        boolean pressed = data.readBoolean();

        int x = data.readInt();
        int y = data.readInt();

        return new MouseButtonMessage(button, pressed, x, y);
    }
}
