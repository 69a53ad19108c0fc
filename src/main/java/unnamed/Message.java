package unnamed;

/**
 * Base Class for all remote Messages
 */
public abstract class Message {

    /**
     * The first byte of every encoded message; subclasses must return distinct values.
     */
    public abstract byte type();

    public abstract byte[] encode();
}
