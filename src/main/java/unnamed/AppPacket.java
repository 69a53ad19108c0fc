package unnamed;

import java.nio.ByteBuffer;

/**
 * Base class of the packets exchanged with the device app. The first int of an encoded packet is
 * its type: 1 IdPacket, 2 IntQuadMessage, 3 ConfigMessage, 5 DevicePacket, 6 the device's entry
 * list.
 */
public abstract class AppPacket {

    public abstract int getType();

    public abstract byte[] encode();

    /**
     * Decodes a packet sent by the device; returns null for data that is too short, of an unknown
     * type or malformed.
     */
    public static AppPacket decode(byte[] data) {
        // Four bytes are needed for the type int; null or shorter data is dropped.
        if (data == null || data.length < 4) {
            return null;
        }
        try {
            // ByteBuffer reads big-endian, so type 6 arrives as 00 00 00 06. Type 4 and any other
            // value fall to null.
            switch (ByteBuffer.wrap(data).getInt()) {
                case 1:
                    return IdPacket.parse(data);
                case 2:
                    return IntQuadMessage.parse(data);
                case 3:
                    return ConfigMessage.parse(data);
                case 5:
                    return DevicePacket.parse(data);
                case 6:
                    // The entry list is read from offset 4, right after the type.
                    return new EntryList(EntryListMessage.read(new ByteReader(data, 4)));
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // Runtime failures of the parsers on malformed data are logged and become null instead
            // of propagating.
            Log.info("AppPacket", "Could not decode packet: " + e);
            return null;
        }
    }

    /**
     * The files a device offers, laid out like EntryListMessage after the type.
     */
    public static final class EntryList extends AppPacket {
        public final EntryListMessage message;

        EntryList(EntryListMessage message) {
            this.message = message;
        }

        @Override
        public int getType() {
            return 6;
        }

        @Override
        public byte[] encode() {
            byte[] list = message.payload.toBytes();
            // Type 6 comes first, then the list bytes, so decode reads the list back from offset
            // 4.
            return ByteBuffer.allocate(4 + list.length).putInt(6).put(list).array();
        }
    }
}
