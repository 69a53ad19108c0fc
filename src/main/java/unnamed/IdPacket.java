/*
 * Encodes and decodes message type 1, an int value with optional UTF-8 text. The text is written
 * as a length and its bytes only when it is not null, and parse reads it only when bytes remain
 * after the int, so a null text round-trips as null.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class IdPacket extends AppPacket {
    public int value;
    public String text;

    IdPacket() {
    }

    public static AppPacket parse(byte[] data) {
        IdPacket packet = new IdPacket();
        ByteReader reader = new ByteReader(data, 4);
        packet.value = reader.readInt();
        boolean eof = reader.pos == reader.data.length;
        if(!eof) {
            packet.text = reader.readString(Charset.forName("UTF-8"));
        }

        return packet;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final byte[] encode() {
        byte[] strBytes = this.text != null ? this.text.getBytes(Charset.forName("UTF-8")) : new byte[0];
        // Eight bytes cover the type tag and the value; text "hi" adds 4+2, giving 14.
        int payloadSize = 8 + (this.text != null ? 4 + strBytes.length : 0);
        byte[] payload = new byte[payloadSize];
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.putInt(1);
        buffer.putInt(this.value);
        if(this.text != null) {
            buffer.putInt(strBytes.length);
            buffer.put(strBytes);
        }

        return payload;
    }
}
