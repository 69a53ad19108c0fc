/*
 * Declares what the program's user-facing notifier must do (balloons, device counts, an update
 * signal and tray visibility), while settings, update and quit actions go to one Listener given
 * through setListener. Subclasses read the protected listener field, which stays null until
 * setListener is called.
 */
package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The face of the program: counts of detected and connected devices, balloons, confirmations,
 * and the settings, update and quit entries that reach the listener.
 */
public abstract class Notifier
{
    public interface Listener
    {
        void onQuit();
        void onUpdate();
        void onSettings();
    }

    protected Listener listener;

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public abstract void showBalloon(String title, String message);

    public abstract void setConnectedCount(int connectedCount);

    public abstract void setDetectedCount(int detectedCount);

    public abstract void showUpdateAvailable();

    public abstract void setTrayVisible(boolean isVisible);

    /**
     * With a null cancelString only a warning with no choice is shown and action never runs;
     * otherwise a two-button dialog runs action only when the OK-labelled first button is chosen.
     */
    public void showConfirm(String message, String cancelString, Runnable action)
    {
        if(cancelString == null)
        {
            JOptionPane.showMessageDialog(new JFrame(), message, StringResources.getString("WARNING_KEY"), JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            final int selection = JOptionPane.showOptionDialog(new JFrame(), message, StringResources.getString("WARNING_KEY"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new Object[]
            {
                StringResources.getString("OK_KEY"), cancelString
            }, null);
            // OK_OPTION is 0, the index of the first option; closing the dialog returns
            // CLOSED_OPTION and runs nothing.
            if(selection == JOptionPane.OK_OPTION)
                action.run();
        }
    }

}
