/*
 * Wraps a list of file entries as a message: encode puts the type byte before the bytes the list
 * produces, and read rebuilds a list from a count followed by each entry's name, MIME type, id and
 * size.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Message containing a Manifest of Files, Type indicator: 0x06
 */
public final class EntryListMessage extends Message {

    public ChunkList payload;

    public EntryListMessage(ChunkList payload) {
        this.payload = payload;
    }

    @Override
    public byte[] encode() {
        // This local shadows the field; its bytes follow the type byte, so the result is one byte
        // longer.
        byte[] payload = this.payload.toBytes();

        ByteBuffer bb = ByteBuffer.wrap(new byte[1 + payload.length]);
        bb.put(type());
        bb.put(payload);
        return bb.array();
    }

    @Override
    public byte type() {
        return 0x06;
    }

    public static EntryListMessage read(ByteReader data) {
        if (data != null && !data.isEmpty()) {

            // The count bounds the loop: a count of 2 reads two entries.
            int entries = data.readInt();
            int entryIndex = 0;

            List<Chunk> list = new ArrayList<>();
            while (entryIndex++ < entries) {
                Chunk e = null;

                if (data != null && !data.isEmpty()) {
                    // Each entry is three UTF-8 strings and then a long size, always in this
                    // order.
                    String name     = data.readString(StandardCharsets.UTF_8);
                    String mimeType = data.readString(StandardCharsets.UTF_8);
                    String uId      = data.readString(StandardCharsets.UTF_8);
                    long   size     = data.readLong();

                    e = new Chunk(name, mimeType, uId, size);
                }
                list.add(e);
            }
            ChunkList payload = new ChunkList(list);

            return new EntryListMessage(payload);
        }

        return null;
    }
}
