package unnamed;

/**
 * Message containing a Flag, Type indicator: 0x00
 */
public final class FlagMessage extends Message {

    private boolean flag;
    
    /**
     * Message for a Boolean Flag
     */
    public FlagMessage(boolean flag) {
        this.flag = flag;
    }

    /**
     * Layout: the type byte, then 1 for true or 0 for false.
     */
    @Override
    public byte[] encode() {
        final byte[] payload = new byte[2];

        payload[0] = type();

        payload[1] = (byte)(flag ? 1 : 0);

        return payload;
    }

    @Override
    public byte type() {
        return 0x00;
    }
}
