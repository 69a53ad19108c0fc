package unnamed;

import java.awt.Dimension;

/**
 * Per-device display settings keyed by the connected device's id.
 */
public final class DeviceConfig
{
    public Connection connection;
    public Dimension size;
    public int scale;
    public int scalePercent;

    public DeviceConfig (Connection connection, Dimension size, int scale, int scalePercent)
    {
        this.connection = connection;
        this.size = size;
        this.scale = scale;
        this.scalePercent = scalePercent;
    }

    /**
     * Copies the size so later edits to either object's Dimension do not affect the other; the
     * connection is shared.
     */
    public DeviceConfig (DeviceConfig config)
    {
        connection = config.connection;
        size = new Dimension(config.size.width, config.size.height);
        scale = config.scale;
        scalePercent = config.scalePercent;
    }

    /**
     * Leaves the connection alone, so the config stays bound to its original device.
     */
    public final void copyFrom (DeviceConfig config)
    {
        size = new Dimension(config.size.width, config.size.height);
        scale = config.scale;
        scalePercent = config.scalePercent;
    }

    public final String getName ()
    {
        Device device = connection.getDevice();
        return device.deviceId;
    }

    public final String getKey ()
    {
        Device device = connection.getDevice();
        return device.deviceId;
    }
}
