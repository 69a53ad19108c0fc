/*
 * Encodes text with a flag: the type byte, the UTF-8 byte length as a big-endian int, the bytes
 * themselves and a final byte of 1 or 0.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class TextContentMessage extends ContentMessage {

    private String text;
    private boolean flag;

    public TextContentMessage(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }

    @Override
    public byte[] encode() {
        Charset charset = Charset.forName("UTF-8");
        byte[] raw = text.getBytes(charset);

        ByteBuffer data = ByteBuffer.wrap(new byte[1 + 4 + raw.length + 1]);
        data.put(type());
        // The prefix counts bytes, not characters: "é" gives 2.
        data.putInt(raw.length);
        data.put(raw);
        data.put((byte)(flag ? 1 : 0));
        return data.array();
    }

    @Override
    public byte type() {
        return 0x07;
    }
}
