/*
 * Represents a local display as a screen whose bounds come from a graphics configuration chosen
 * for it, preferring one that supports translucency. The configuration and a Robot for the display
 * are created on first request and then cached, so later calls reuse them. Equality follows the
 * GraphicsDevice, and the hash uses the device's id string.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Robot;

public final class InternalScreen extends Screen
{
    private GraphicsDevice device;
    private GraphicsConfiguration configuration;
    private Robot robot;

    public InternalScreen (GraphicsDevice device)
    {
        // The superclass needs bounds before the device field is set, so the default
        // configuration's bounds are used first and then replaced by those of the chosen
        // configuration.
        super(device.getIDstring(), device.getDefaultConfiguration().getBounds());
        this.device = device;
        setBounds(getConfiguration().getBounds());
    }

    public final GraphicsConfiguration getConfiguration ()
    {
        if (configuration == null)
        {
            if (device.getDefaultConfiguration().isTranslucencyCapable())
                configuration = device.getDefaultConfiguration();

            if (configuration != null) return configuration;

            // Falls back to the last translucency capable configuration of the device
            GraphicsConfiguration[] configs = device.getConfigurations();
            for (GraphicsConfiguration gc : configs)
                if (gc.isTranslucencyCapable())
                    configuration = gc;

            if (configuration != null) return configuration;

            // When no configuration supports translucency, the default one is used anyway, so a
            // configuration is still chosen.
            if (configuration == null)
                configuration = device.getDefaultConfiguration();

            return configuration;
        }
        else
            return configuration;
    }

    @Override
    public final String getName()
    {
        return device.getIDstring();
    }

    public final Robot getRobot () throws AWTException
    {
        // Robot's constructor throws AWTException, for example in a headless environment. Nothing
        // is cached in that case, so the next call tries again.
        if (robot == null) robot = new Robot(device);

        return robot;
    }

    @Override
    public final boolean isInternal ()
    {
        return true;
    }

    @Override
    public final boolean equals (Object object)
    {
        if (object.getClass() == getClass() && device.equals(((InternalScreen) object).device))
            return true;
        else
            return false;
    }

    @Override
    public final int hashCode ()
    {
        return device.getIDstring().hashCode();
    }
}
