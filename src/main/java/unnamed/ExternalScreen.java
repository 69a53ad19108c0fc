/*
 * Represents a connected device's display as a screen placed at a given point. Its size is the
 * device's pixel size rescaled from the device's own scale to the host resolution, and it keeps
 * the DeviceConfig it was built from.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Point;

public final class ExternalScreen extends Screen
{
    public DeviceConfig config;

    public ExternalScreen(DeviceConfig config, Point pos)
    {
        super(config.getName(), pos, scaledSize(config));
        this.config = config;
    }

    // Device size scaled from the device's scale to the host resolution
    private static Dimension scaledSize (DeviceConfig config)
    {
        float hostResolution = ScreenService.getInstance().getResolution();
        // Example: host resolution 160 and config.scale 320 give a factor of 0.5, so 1080 by 1920
        // becomes 540 by 960; the int casts truncate any fraction.
        float factor = hostResolution / config.scale;
        return new Dimension((int) (config.size.width * factor), (int) (config.size.height * factor));
    }

    @Override
    public final String getName ()
    {
        return config.connection.getDevice().deviceId;
    }

    @Override
    public final boolean isInternal ()
    {
        return false;
    }

    @Override
    public final boolean equals (Object object)
    {
        // DeviceConfig does not override equals, so two screens are equal only when they share the
        // same config object.
        if (object.getClass() == getClass() && config.equals(((ExternalScreen) object).config))
            return true;
        else
            return false;
    }
}
