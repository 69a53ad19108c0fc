package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Sent by a device that could not supply a requested file: title names the device, url the entry.
 */
public final class ConfigMessage extends AppPacket {
    public String title;
    public String url;

    public ConfigMessage(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Skips the 4-byte type tag, then reads two length-prefixed UTF-8 strings.
     */
    public static AppPacket parse(byte[] data) {
        ByteReader reader = new ByteReader(data, 4);
        // The title is read first, in the order encode writes it.
        String title = reader.readString(StandardCharsets.UTF_8);
        return new ConfigMessage(title, reader.readString(StandardCharsets.UTF_8));
    }

    @Override
    public final int getType() {
        return 3;
    }

    @Override
    public final byte[] encode() {
        byte[] rawTitle = title.getBytes(StandardCharsets.UTF_8);
        byte[] rawUrl = url.getBytes(StandardCharsets.UTF_8);
        // 12 is the type tag and two length prefixes: title "Pixel" and url "/x" give 12+5+2 = 19
        // bytes.
        return ByteBuffer.allocate(12 + rawTitle.length + rawUrl.length).putInt(3)
                .putInt(rawTitle.length).put(rawTitle).putInt(rawUrl.length).put(rawUrl).array();
    }
}
