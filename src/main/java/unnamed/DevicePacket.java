/*
 * Encodes and decodes message type 5, which carries a name, a path and a hash string, flags
 * marking the first and last chunk, and a raw payload. encode writes a four-byte type tag, then
 * each string as a four-byte length followed by its UTF-8 bytes, then one byte per flag, and
 * finally the payload with no length of its own. parse reads the same fields in the same order
 * from a ByteReader that starts just after the tag, so the two methods must change together.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class DevicePacket extends AppPacket {
    public String name;
    public String path;
    public String hash;
    public boolean firstChunk;
    public boolean lastChunk;
    public byte[] payload;

    public DevicePacket(String name, String path, String hash, boolean firstChunk, boolean lastChunk, byte[] payload) {
        this.name = name;
        this.path = path;
        this.hash = hash;
        this.firstChunk = firstChunk;
        this.lastChunk = lastChunk;
        this.payload = payload;
    }

    public static AppPacket parse(byte[] data) {
        if(data == null) {
            return null;
        } else {
            ByteReader reader = new ByteReader(data, 4);
            Charset charset = Charset.forName("UTF-8");
            String name = reader.readString(charset);
            String path = reader.readString(charset);
            String hash = reader.readString(charset);
            boolean firstChunk = reader.readBoolean();
            boolean lastChunk = reader.readBoolean();
            // The payload has no length prefix, so it is whatever follows the two flag bytes; it
            // must stay the last field.
            byte[] rawPayload = Arrays.copyOfRange(reader.data, reader.pos, reader.data.length);
            reader.pos = reader.data.length;
            return new DevicePacket(name, path, hash, firstChunk, lastChunk, rawPayload);
        }
    }

    @Override
    public final int getType() {
        return 5;
    }

    @Override
    public final byte[] encode() {
        Charset utf8 = Charset.forName("UTF-8");
        byte[] bytesName = this.name.getBytes(utf8);
        byte[] bytesPath = this.path.getBytes(utf8);
        byte[] bytesHash = this.hash.getBytes(utf8);
        // String lengths are counted in UTF-8 bytes, not characters. For name "a", path "bc", an
        // empty hash and a 3-byte payload: 4+4+1+4+2+4+0+1+1+3 = 24.
        int payloadSize = 4 + 4 + bytesName.length + 4 + bytesPath.length + 4 + bytesHash.length + 1 + 1 + this.payload.length;
        byte[] payload = new byte[payloadSize];
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.putInt(5);
        buffer.putInt(bytesName.length);
        buffer.put(bytesName);
        buffer.putInt(bytesPath.length);
        buffer.put(bytesPath);
        buffer.putInt(bytesHash.length);
        buffer.put(bytesHash);
        buffer.put((byte)(this.firstChunk?1:0));
        buffer.put((byte)(this.lastChunk?1:0));
        buffer.put(this.payload);
        return payload;
    }
}
