/*
 * Presents a small window that stands in for a tray menu, holding a single column of buttons that
 * forward clicks to the inherited listener. buildMenu creates the frame, panel and buttons on
 * first use and refills the panel on every call, so counts written into existing buttons survive a
 * rebuild. The constructor must run buildMenu before the count setters, because they write into
 * buttons it creates; the window stays hidden until setTrayVisible is called.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class TrayMenu extends Notifier
{

    private JFrame frame;
    private JButton detectedButton;
    private JButton connectedButton;
    private JButton settingsButton;
    private JButton updateButton;
    private JButton quitButton;
    private JPanel buttonPanel;


    public TrayMenu()
    {
        buildMenu();

        // Writes the starting label text, since both count buttons are created with an empty
        // label.
        setConnectedCount(0);
        setDetectedCount(0);

        // Shown by setTrayVisible, so a hidden start ("-h") keeps the window off.
        frame.pack();
    }

    /**
     * Does nothing here, so balloon messages are dropped silently.
     */
    @Override
    public final void showBalloon(String title, String message)
    {
    }

    @Override
    public final void setConnectedCount(int connectedCount)
    {
        // The count is placed directly before the localized suffix, so 3 gives "3" followed by
        // that string's text.
        connectedButton.setText(connectedCount + StringResources.getString("DEVICES_CONNECTED_KEY"));
    }

    @Override
    public final void setDetectedCount(int detectedCount)
    {
        detectedButton.setText(detectedCount + StringResources.getString("DEVICES_DETECTED_KEY"));
    }

    @Override
    public final void showUpdateAvailable()
    {
        // Each call replaces the update button with a fresh one, then rebuilds the panel so that
        // button appears between Settings and Quit.
        updateButton = new JButton(StringResources.getString("UPDATE_AVAILABLE_KEY"));
        buildMenu();
    }

    private void buildMenu()
    {
        // The frame is created only on the first call, and later calls reuse it along with its
        // icon and close handling.
        if(frame == null)
        {
            frame = new JFrame();
            frame.setTitle(AppInfo.getProgramName());
            frame.setIconImage(ResourceLoader.loadImage("system_tray_icon.png"));
            frame.setResizable(false);
            frame.addWindowListener(new WindowListener()
            {
                @Override
                public final void windowOpened(WindowEvent arg0)
                {
                }

                @Override
                public final void windowClosing(WindowEvent arg0)
                {
                    // Closing the window counts as quitting the program, not just hiding the
                    // window.
                    if(listener != null)
                        listener.onQuit();
                }

                @Override
                public final void windowClosed(WindowEvent arg0)
                {
                }

                @Override
                public final void windowIconified(WindowEvent arg0)
                {
                }

                @Override
                public final void windowDeiconified(WindowEvent arg0)
                {
                }

                @Override
                public final void windowActivated(WindowEvent arg0)
                {
                }

                @Override
                public final void windowDeactivated(WindowEvent arg0)
                {
                }
            });
        }

        if(buttonPanel == null)
        {
            // Zero rows with one column lets the grid grow by one row for each component added.
            buttonPanel = new JPanel(new GridLayout(0, 1));
            frame.add(buttonPanel);
        }
        // Clearing the panel first lets each call re-add components in a fixed order without
        // duplicates.
        buttonPanel.removeAll();

        if(detectedButton == null)
        {
            detectedButton = new JButton("");
            // The count buttons stay disabled because they only display numbers.
            detectedButton.setEnabled(false);
        }
        buttonPanel.add(detectedButton);

        if(connectedButton == null)
        {
            connectedButton = new JButton("");
            connectedButton.setEnabled(false);
        }
        buttonPanel.add(connectedButton);

        if(settingsButton == null)
        {
            settingsButton = new JButton(StringResources.getString("SETTINGS_KEY"));
            settingsButton.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent arg0)
                {
                    if(listener != null)
                        listener.onSettings();
                }
            });
        }
        buttonPanel.add(settingsButton);

        // add update button, if available
        if(updateButton != null)
        {
            buttonPanel.add(updateButton);
            // This listener is added on every rebuild that finds an update button, not only when
            // that button is created.
            updateButton.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent arg0)
                {
                    if(listener != null)
                        listener.onUpdate();
                }
            });
        }

        if(quitButton == null)
        {
            quitButton = new JButton(StringResources.getString("QUIT_KEY"));
            quitButton.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent arg0)
                {
                    if(listener != null)
                        listener.onQuit();
                }
            });
        }
        buttonPanel.add(quitButton);

        // A new label is built on each call, which is fine because removeAll dropped the previous
        // one.
        final JLabel versionLabel = new JLabel(AppInfo.getProgramName());
        versionLabel.setFont(versionLabel.getFont().deriveFont(10.0F));
        versionLabel.setForeground(Color.GRAY);
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        buttonPanel.add(versionLabel);

        // Packing again resizes the window to fit the current number of rows, for example after
        // the update button is added.
        frame.pack();
    }

    @Override
    public final void setTrayVisible(boolean isVisible)
    {
        // Shows or hides the whole frame; nothing else controls whether it is visible.
        frame.setVisible(isVisible);
    }
}
