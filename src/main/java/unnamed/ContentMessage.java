package unnamed;

/**
 * A Message containing some arbitrary client's content.
 */
public abstract class ContentMessage extends Message {

}
