package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One entry of a ChunkList: a file offered by id, or a piece of text that travels in the id slot.
 */
public final class Chunk {
    private String name;
    private String mimeType;
    private String uId;
    private long size;

    public Chunk(String name, String mimeType, String uId, long size) {
        this.name = name;
        this.mimeType = mimeType;
        this.uId = uId;
        this.size = size;
    }

    /**
     * Text entries carry the text itself where files carry their id; the size is its UTF-8 length.
     */
    public Chunk(String name, String mimeType, String text) {
        // The size counts bytes, not chars: "héllo" has 5 chars and size 6.
        this(name, mimeType, text, text.getBytes(StandardCharsets.UTF_8).length);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return uId;
    }

    public long getSize() {
        return size;
    }

    /**
     * Name, MIME type and id as length-prefixed UTF-8 strings, then the size as a long, the layout
     * EntryListMessage.read reads back.
     */
    public byte[] getBytes() {
        // name, mimeType and uId must not be null here.
        byte[][] strings = {name.getBytes(StandardCharsets.UTF_8), mimeType.getBytes(StandardCharsets.UTF_8),
                uId.getBytes(StandardCharsets.UTF_8)};
        // 12 is three 4-byte length prefixes and 8 is the long: "a.txt", "text/plain" and "/a.txt"
        // give 12+5+10+6+8 = 41 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(12 + strings[0].length + strings[1].length + strings[2].length + 8);
        for (byte[] string : strings) {
            buffer.putInt(string.length).put(string);
        }
        return buffer.putLong(size).array();
    }
}
