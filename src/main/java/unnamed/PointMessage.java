package unnamed;

/**
 * Base class for pointer related messages
 */
public abstract class PointMessage extends Message {
    
}
