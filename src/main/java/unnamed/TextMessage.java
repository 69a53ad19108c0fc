/*
 * Encodes a string as the type byte followed by its UTF-8 bytes, with no length prefix, so the
 * text runs to the end of the array.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Message containing a UTF-8 String, Type indicator: 0x01
 */
public final class TextMessage extends Message {

    public String text;

    public TextMessage(String text) {
        this.text = text;
    }

    @Override
    public byte[] encode() {
        byte[] rawText = text.getBytes(StandardCharsets.UTF_8);

        // For example, "hi" yields 3 bytes.
        ByteBuffer bb = ByteBuffer.wrap(new byte[1 + rawText.length]);
        bb.put(type());
        bb.put(rawText);

        return bb.array();
    }

    @Override
    public byte type() {
        return 0x01;
    }
}
