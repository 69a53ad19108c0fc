/*
 * Encodes a key event into a fixed 8-byte array: the type byte, the key code as four big-endian
 * bytes, the character as two bytes and a pressed flag of 1 or 0.
 */
package unnamed;

public final class KeyMessage extends Message {

    private int keyCode;
    private char keyChar;
    private boolean pressed;

    public KeyMessage(int keyCode, boolean pressed) {
        // Without a character, the char slots encode as two zero bytes.
        this(keyCode, (char)0, pressed);
    }

    public KeyMessage(int keyCode, char keyChar, boolean pressed) {
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.pressed = pressed;
    }

    @Override
    public byte[] encode() {
        final byte[] payload = new byte[8];

        payload[0] = type();

        payload[1] = (byte)(keyCode >>> 24);
        payload[2] = (byte)(keyCode >> 16);
        payload[3] = (byte)(keyCode >> 8);
        payload[4] = (byte)keyCode;

        payload[5] = (byte)(keyChar >> 8);
        payload[6] = (byte)keyChar;

        payload[7] = (byte)(pressed ? 1 : 0);

        return payload;
    }

    @Override
    public byte type() {
        return 0x02;
    }
}
