/*
 * Builds a single-instance settings window that loads preferences and display-arrangement profiles
 * into a two-tab form, lets the user drag screen blocks on a canvas, and writes everything back
 * only when OK is pressed. The constructor lays out the form, localizes it, wires listeners, fills
 * the fields from AppPreferences and ProfileStore, and then calls refreshProfiles and
 * refreshCanvas. Canvas drags come back through the BlockPanel change listener, which turns block
 * positions into edge or corner pairings held in arrangementMap until OK copies them into the
 * active profile. The fields profiles, removedProfiles, activeProfile and arrangementMap carry the
 * unsaved state between these methods. Screen-bound and device callbacks reload the devices and
 * redraw, and dispose clears the static instance and removes both registrations.
 */
package unnamed;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

/**
 * Implements both listener interfaces so that a change in screen bounds and a change in connected
 * devices lead to the same reload in onBoundsChanged.
 */
public final class SettingsDialog extends JFrame implements ScreenBoundsWatcher.BoundsListener, DeviceMonitor.ChangeListener {
  private JPanel contentPanel;
  private JButton okButton;
  private JButton cancelButton;
  private JTabbedPane tabbedPane;
  private JPanel arrangementPanel;
  private JComboBox attachComboBox;
  private JComboBox alignComboBox;
  private JPanel profilesPanel;
  private JLabel attachLabel;
  private JLabel alignLabel;
  private JPanel canvasPanel;
  private BlockPanel arrangementCanvas;
  private JPanel profilesListPanel;
  private JScrollPane profilesScrollPane;
  private JPanel defaultGroupPanel;
  private JPanel advancedPanel;
  private JTextField adbPathField;
  private JLabel adbPathLabel;
  private JLabel dataFolderLabel;
  private JTextField dataFolderField;
  private JLabel switchDelayLabel;
  private JTextField switchDelayField;
  private JCheckBox darkTrayCheckBox;
  private JLabel darkTrayLabel;
  private JLabel switchShortcutLabel;
  private JTextField switchShortcutField;
  private JButton changeShortcutButton;
  private JLabel disableBorderLabel;
  private JCheckBox disableBorderCheckBox;
  private JLabel localCoordinatesLabel;
  private JCheckBox localCoordinatesCheckBox;
  private JTextField synergyServerField;
  private JTextField synergyFingerprintField;
  private JLabel synergyEnabledLabel;
  private JCheckBox synergyEnabledCheckBox;
  private JLabel synergyAddressLabel;
  private JLabel synergyFingerprintLabel;
  private JLabel generalTitleLabel;
  private JLabel synergyTitleLabel;
  private JLabel synergyDescriptionLabel;
  private JCheckBox synergyEncryptedCheckBox;
  private JCheckBox synergyReverseCheckBox;
  private JLabel synergyReverseLabel;
  /**
   * Holds the key set recorded through the Change button; the OK handler reads its savedKeys, and
   * the constructor seeds them from the stored shortcut.
   */
  private ShortcutRecorder shortcutRecorder;

  /**
   * Each element's side value is what gets stored as the default-align preference; the list holds
   * two entries that the attach listener refills whenever the attach choice changes.
   */
  private DefaultComboBoxModel<Edges.Side> alignModel;
  /**
   * Fixed list of four attach sides; its indexes 0 to 3 (Left, Right, Top, Bottom) are the ones
   * the preference loader and the align refill logic rely on.
   */
  private DefaultComboBoxModel<Edges.Side> attachModel;
  /**
   * Device configurations from the host; refreshCanvas turns each one into an ExternalScreen
   * block, and onBoundsChanged replaces the list with a fresh copy.
   */
  private List<DeviceConfig> availableDevices;
  /**
   * Working copy of the stored profiles: refreshProfiles keeps the active profile at index 0, and
   * the list reaches ProfileStore only in the OK handler.
   */
  private List<DisplayLayout> profiles;
  /**
   * Profiles marked for deletion but not yet committed; refreshProfiles and the OK handler
   * subtract them, and a canvas edit takes the active profile back out of this list.
   */
  private List<DisplayLayout> removedProfiles = new ArrayList<>();
  /**
   * Profile matching the current screens and devices, or null when none matches; in that case the
   * first canvas edit creates a new profile and stores it here.
   */
  private DisplayLayout activeProfile;
  private DeviceMonitor host;
  /**
   * Unsaved arrangement from the last canvas edit; while null, refreshCanvas falls back to the
   * active profile's lookup, and onBoundsChanged resets it to null.
   */
  Map<StringPair, SerializableBase> arrangementMap = null;
  /**
   * The one open window; open reuses it while it is set, and dispose clears it so that the next
   * open builds a new window.
   */
  private static SettingsDialog instance;

  /**
   * Order matters below: availableDevices is assigned before the combo boxes are selected, because
   * selecting an attach entry fires its listener, which calls refreshCanvas and reads
   * availableDevices and both combo models.
   */
  private SettingsDialog(DeviceMonitor host) {
    // Build the form
    this.profilesScrollPane = new JScrollPane();
    this.contentPanel = new JPanel();
    // GridLayoutManager takes rows, columns, margins and gaps, where -1 gaps mean the default
    // spacing; row 0 holds the tabs and row 1 the button bar.
    this.contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    // GridConstraints arguments run row, column, row span, column span, anchor, fill, horizontal
    // policy, vertical policy, then min, preferred and max size; here that is row 1, centred, fill
    // both, horizontally shrink-and-grow and vertically shrink only.
    this.contentPanel.add(bottomPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null, 0, false));
    // The spacer in column 0 wants to grow horizontally, which pushes the button panel in column 1
    // to the right edge.
    bottomPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
    JPanel buttonPanel = new JPanel();
    // The trailing true makes both button columns the same width, so OK and Cancel match in size
    // whatever their localized text.
    buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    bottomPanel.add(buttonPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    this.okButton = new JButton();
    this.okButton.setText("OK");
    buttonPanel.add(this.okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
    this.cancelButton = new JButton();
    this.cancelButton.setText("Cancel");
    buttonPanel.add(this.cancelButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
    JPanel tabHolder = new JPanel();
    tabHolder.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    this.contentPanel.add(tabHolder, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    this.tabbedPane = new JTabbedPane();
    this.tabbedPane.setVisible(true);
    // The 200 by 200 preferred size gives the tab area a starting size before pack grows the
    // window to fit the content.
    tabHolder.add(this.tabbedPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, new Dimension(200, 200), null, 0, false));
    this.arrangementPanel = new JPanel();
    // Four rows: the default group spans rows 0 and 1, the canvas takes row 2 and the profiles
    // list row 3.
    this.arrangementPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 4, 0, 4), -1, -1));
    this.tabbedPane.addTab("Arrangement", this.arrangementPanel);
    this.profilesPanel = new JPanel();
    this.profilesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 4, 0, 4), -1, -1));
    this.arrangementPanel.add(this.profilesPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 1, null, null, null, 0, false));
    this.profilesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Profiles", 0, 0, null,
        null));
    // Vertical policy 5 combines can-shrink and want-grow, so the profile list takes the spare
    // height while still being allowed to shrink.
    this.profilesPanel.add(this.profilesScrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 5, 1, null, null, null, 0, false));
    this.profilesListPanel = new JPanel();
    this.profilesListPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    this.profilesScrollPane.setViewportView(this.profilesListPanel);
    this.defaultGroupPanel = new JPanel();
    this.defaultGroupPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 4, 0, 4), -1, -1));
    // Row span 2 makes the default group fill both top rows of the arrangement tab.
    this.arrangementPanel.add(this.defaultGroupPanel, new GridConstraints(0, 0, 2, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.defaultGroupPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Default", 0, 0, null, null));
    JPanel attachRow = new JPanel();
    attachRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    this.defaultGroupPanel.add(attachRow, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.attachLabel = new JLabel();
    this.attachLabel.setText("Attach");
    // Anchor 8 is west, so each label sits at the left of its row without stretching.
    attachRow.add(this.attachLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.attachComboBox = new JComboBox<>();
    attachRow.add(this.attachComboBox, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null, 0, false));
    JPanel alignRow = new JPanel();
    alignRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    this.defaultGroupPanel.add(alignRow, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.alignLabel = new JLabel();
    this.alignLabel.setText("Align");
    alignRow.add(this.alignLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.alignComboBox = new JComboBox<>();
    alignRow.add(this.alignComboBox, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null, 0, false));
    this.canvasPanel = new JPanel();
    this.canvasPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 4, 0, 4), -1, -1));
    this.arrangementPanel.add(this.canvasPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    this.canvasPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "   ", 0, 0, null, null));
    this.arrangementCanvas = new BlockPanel();
    // The canvas does not fill its cell, while its vertical policy lets the cell itself grow and
    // shrink.
    this.canvasPanel.add(this.arrangementCanvas, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 5, null, null, null, 0, false));
    this.advancedPanel = new JPanel();
    this.advancedPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    this.advancedPanel.setVisible(true);
    this.tabbedPane.addTab("Advanced", this.advancedPanel);
    JPanel generalPanel = new JPanel();
    // The 11 rows are assigned by the constraints and not by the order of the add calls: 0 title,
    // 1 data folder, 2 shortcut, 3 shortcut-only switch, 4 binary path, 5 switch delay, 6 tray
    // icon, 7 coordinate workaround, 8 integration title, 9 description, 10 integration panel.
    generalPanel.setLayout(new GridLayoutManager(11, 1, new Insets(4, 4, 4, 4), -1, -1));
    this.advancedPanel.add(generalPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    JPanel dataFolderRow = new JPanel();
    dataFolderRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(dataFolderRow, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.dataFolderLabel = new JLabel();
    this.dataFolderLabel.setText("Data Folder");
    dataFolderRow.add(this.dataFolderLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.dataFolderField = new JTextField();
    this.dataFolderField.setEnabled(true);
    this.dataFolderField.setVisible(true);
    // Horizontal policy 4 (want grow) with a preferred width of 150 lets the text field widen with
    // the window while the label keeps its own width.
    dataFolderRow.add(this.dataFolderField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    JPanel adbPathRow = new JPanel();
    adbPathRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(adbPathRow, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.adbPathLabel = new JLabel();
    this.adbPathLabel.setText("ADB Binary Path");
    adbPathRow.add(this.adbPathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.adbPathField = new JTextField();
    this.adbPathField.setEnabled(true);
    this.adbPathField.setVisible(true);
    adbPathRow.add(this.adbPathField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    JPanel switchDelayRow = new JPanel();
    switchDelayRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(switchDelayRow, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.switchDelayLabel = new JLabel();
    this.switchDelayLabel.setText("Switch Delay");
    switchDelayRow.add(this.switchDelayLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.switchDelayField = new JTextField();
    this.switchDelayField.setEnabled(true);
    this.switchDelayField.setVisible(true);
    switchDelayRow.add(this.switchDelayField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    JPanel darkTrayRow = new JPanel();
    darkTrayRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(darkTrayRow, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.darkTrayLabel = new JLabel();
    this.darkTrayLabel.setText("Dark Tray Icon");
    darkTrayRow.add(this.darkTrayLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.darkTrayCheckBox = new JCheckBox();
    this.darkTrayCheckBox.setText("");
    darkTrayRow.add(this.darkTrayCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    JPanel shortcutRow = new JPanel();
    shortcutRow.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(shortcutRow, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.switchShortcutLabel = new JLabel();
    this.switchShortcutLabel.setText("Screen Switch Shortcut");
    shortcutRow.add(this.switchShortcutLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.switchShortcutField = new JTextField();
    this.switchShortcutField.setEnabled(true);
    this.switchShortcutField.setVisible(true);
    shortcutRow.add(this.switchShortcutField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    this.changeShortcutButton = new JButton();
    this.changeShortcutButton.setText("Change...");
    shortcutRow.add(this.changeShortcutButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
    JPanel disableBorderRow = new JPanel();
    disableBorderRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(disableBorderRow, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.disableBorderLabel = new JLabel();
    this.disableBorderLabel.setText("Only use shortcut to switch screens");
    disableBorderRow.add(this.disableBorderLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.disableBorderCheckBox = new JCheckBox();
    this.disableBorderCheckBox.setText("");
    disableBorderRow.add(this.disableBorderCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    JPanel localCoordinatesRow = new JPanel();
    localCoordinatesRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(localCoordinatesRow, new GridConstraints(7, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.localCoordinatesLabel = new JLabel();
    this.localCoordinatesLabel.setText("Windows workaround: Activate if cursor disappears");
    localCoordinatesRow.add(this.localCoordinatesLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.localCoordinatesCheckBox = new JCheckBox();
    this.localCoordinatesCheckBox.setText("");
    localCoordinatesRow.add(this.localCoordinatesCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    JPanel synergyPanel = new JPanel();
    // Four rows by three columns: the enable checkbox and the encrypted checkbox share row 0, the
    // address and fingerprint fields span columns 1 and 2, and reverse scrolling takes row 3.
    synergyPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
    generalPanel.add(synergyPanel, new GridConstraints(10, 0, 1, 1, 0, 3, 3, 0, null, null, null, 0, false));
    this.synergyEnabledLabel = new JLabel();
    this.synergyEnabledLabel.setText("Use Synergy/Barrier integration");
    synergyPanel.add(this.synergyEnabledLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.synergyEnabledCheckBox = new JCheckBox();
    this.synergyEnabledCheckBox.setText("");
    synergyPanel.add(this.synergyEnabledCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    this.synergyAddressLabel = new JLabel();
    this.synergyAddressLabel.setText("Synergy/Barrier server address:");
    synergyPanel.add(this.synergyAddressLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.synergyServerField = new JTextField();
    synergyPanel.add(this.synergyServerField, new GridConstraints(1, 1, 1, 2, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    this.synergyFingerprintLabel = new JLabel();
    this.synergyFingerprintLabel.setText("Synergy/Barrier server fingerprint:");
    synergyPanel.add(this.synergyFingerprintLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.synergyFingerprintField = new JTextField();
    synergyPanel.add(this.synergyFingerprintField, new GridConstraints(2, 1, 1, 2, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    this.synergyEncryptedCheckBox = new JCheckBox();
    this.synergyEncryptedCheckBox.setText("Encryped");
    synergyPanel.add(this.synergyEncryptedCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    this.synergyReverseLabel = new JLabel();
    this.synergyReverseLabel.setText("Reverse Synergy/Barrier Scrolling");
    synergyPanel.add(this.synergyReverseLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.synergyReverseCheckBox = new JCheckBox();
    this.synergyReverseCheckBox.setText("");
    synergyPanel.add(this.synergyReverseCheckBox, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    this.synergyTitleLabel = new JLabel();
    // Style 1 is Font.BOLD; size -1 keeps the label's current size; a null result leaves the
    // default font in place.
    Font synergyTitleFont = createFont(null, 1, -1, this.synergyTitleLabel.getFont());
    if (synergyTitleFont != null) {
      this.synergyTitleLabel.setFont(synergyTitleFont);
    }
    this.synergyTitleLabel.setText("Synergy integration");
    generalPanel.add(this.synergyTitleLabel, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    this.synergyDescriptionLabel = new JLabel();
    // Style -1 keeps the label's style while the size becomes 9.
    Font synergyDescriptionFont = createFont(null, -1, 9, this.synergyDescriptionLabel.getFont());
    if (synergyDescriptionFont != null) {
      this.synergyDescriptionLabel.setFont(synergyDescriptionFont);
    }
    this.synergyDescriptionLabel.setText("<html>You can integrate DeskDock into an existing Synergy environment. This effectively disables DeskDock's own system input hooks and arrangement implementation. The DeskDockServer application acts as a broker between the DeskDock app on the Android device and the Synergy server.</html>");
    // The HTML wrapper lets the label wrap over several lines; the text is replaced by the
    // localized description further down.
    generalPanel.add(this.synergyDescriptionLabel, new GridConstraints(9, 0, 1, 1, 8, 0, 1, 5, null, null, null, 0, false));
    this.generalTitleLabel = new JLabel();
    Font generalTitleFont = createFont(null, 1, -1, this.generalTitleLabel.getFont());
    if (generalTitleFont != null) {
      this.generalTitleLabel.setFont(generalTitleFont);
    }
    this.generalTitleLabel.setText("General");
    generalPanel.add(this.generalTitleLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    Spacer advancedSpacer = new Spacer();
    // Spacer in row 1 that wants to grow vertically, so the general panel stays at the top of the
    // Advanced tab.
    this.advancedPanel.add(advancedSpacer, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));

    setContentPane(this.contentPanel);

    // Pressing Enter in the form triggers the OK handler.
    getRootPane().setDefaultButton(this.okButton);

    this.shortcutRecorder = new ShortcutRecorder(this.switchShortcutField, this.changeShortcutButton);

    // The literal texts set while building the form are replaced here by StringResources lookups,
    // so the visible text comes from the resource keys.
    this.setTitle(StringResources.getString("SETTINGS_DIALOG_TITLE_KEY"));
    ArrayList<Image> icons = new ArrayList<>();
    icons.add(ResourceLoader.loadImage("system_tray_icon.png"));
    this.setIconImages(icons);

    // Indexes 0 and 1 follow the addTab order, Arrangement first and Advanced second.
    this.tabbedPane.setTitleAt(0, StringResources.getString("SETTINGS_DIALOG_TAB_ARRANGEMENT_KEY"));
    ((TitledBorder) this.defaultGroupPanel.getBorder()).setTitle(StringResources.getString("SETTINGS_DIALOG_GROUP_DEFAULT_KEY"));
    ((TitledBorder) this.profilesPanel.getBorder()).setTitle(StringResources.getString("SETTINGS_DIALOG_GROUP_PROFILES_KEY"));
    this.attachLabel.setText(StringResources.getString("SETTINGS_DIALOG_DEFAULT_ATTACH_KEY"));
    this.alignLabel.setText(StringResources.getString("SETTINGS_DIALOG_DEFAULT_ALIGN_KEY"));
    this.tabbedPane.setTitleAt(1, StringResources.getString("SETTINGS_DIALOG_TAB_ADVANCED_KEY"));
    this.adbPathLabel.setText(StringResources.getString("SETTINGS_DIALOG_ADB_PATH_KEY"));
    this.adbPathLabel.setToolTipText(StringResources.getString("SETTINGS_DIALOG_ADB_PATH_TOOLTIP_KEY"));
    this.adbPathField.setToolTipText(StringResources.getString("SETTINGS_DIALOG_ADB_PATH_TOOLTIP_KEY"));
    this.dataFolderLabel.setText(StringResources.getString("SETTINGS_DIALOG_DATA_PATH_KEY"));
    this.switchDelayLabel.setText(StringResources.getString("SETTINGS_DIALOG_SWITCH_DELAY_KEY"));
    this.darkTrayLabel.setText(StringResources.getString("SETTINGS_DIALOG_DARK_TRAY_ICON_KEY"));
    this.switchShortcutLabel.setText(StringResources.getString("SETTINGS_DIALOG_SWITCH_SHORTCUT_KEY"));
    this.changeShortcutButton.setText(StringResources.getString("SETTINGS_DIALOG_SWITCH_SHORTCUT_CHANGE_KEY"));
    this.disableBorderLabel.setText(StringResources.getString("SETTINGS_DIALOG_DISABLE_BORDER_SWITCH_KEY"));
    this.localCoordinatesLabel.setText(StringResources.getString("SETTINGS_DIALOG_LOCAL_COORDINATES_KEY"));

    this.generalTitleLabel.setText(StringResources.getString("SETTINGS_TITLE_GENERAL_KEY"));
    this.synergyTitleLabel.setText(StringResources.getString("SETTINGS_TITLE_SYNERGY_KEY"));
    this.synergyDescriptionLabel.setText(StringResources.getString("SETTINGS_SYNERGY_DESCRIPTION_KEY"));
    this.synergyEnabledLabel.setText(StringResources.getString("SETTINGS_SYNERGY_ENABLED_KEY"));
    this.synergyAddressLabel.setText(StringResources.getString("SETTINGS_SYNERGY_ADDRESS_KEY"));
    this.synergyFingerprintLabel.setText(StringResources.getString("SETTINGS_SYNERGY_FINGERPRINT_KEY"));
    this.synergyEncryptedCheckBox.setText(StringResources.getString("SETTINGS_SYNERGY_ENCRYPTED_KEY"));
    this.synergyReverseLabel.setText(StringResources.getString("SETTINGS_SYNERGY_REVERSE_SCROLLING_KEY"));

    // Commits the form: the canvas edit goes into the active profile first, so that the profile
    // list saved further down already carries the new arrangement.
    this.okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (activeProfile != null && arrangementMap != null) {
          activeProfile.lookup = arrangementMap;
        }
        // An empty data folder keeps the stored path; a non-empty one is saved only if the
        // directory exists or mkdirs manages to create it, and otherwise the entry is ignored
        // without a message.
        if (dataFolderField.getText().length() > 0) {
          String datadir = dataFolderField.getText();
          if (new File(datadir).exists() || new File(datadir).mkdirs())
            AppPreferences.getInstance().putString("PREF_KEY_DATA_PATH", dataFolderField.getText());
        }
        // An empty path clears the stored binary path; a non-empty one is saved only when the file
        // exists and its name equals Adb.getBinaryName(), so a path that points at a folder is
        // ignored.
        if (adbPathField.getText().length() == 0 ||
            (new File(adbPathField.getText()).exists() && new File(adbPathField.getText()).getName().equals(Adb.getBinaryName()))) {
          AppPreferences.getInstance().putString("PREF_KEY_ADB_PATH", adbPathField.getText());
        }

        AppPreferences.getInstance().putBoolean("PREF_KEY_DARK_TRAY_ICON", darkTrayCheckBox.isSelected());
        AppPreferences.getInstance().putBoolean("PREF_KEY_DISABLE_BORDER_SWITCH", disableBorderCheckBox.isSelected());
        AppPreferences.getInstance().putBoolean("PREF_KEY_LOCAL_COORDINATES", localCoordinatesCheckBox.isSelected());
        AppPreferences.getInstance().putString("PREF_KEY_SYNERGY_SERVER_IP", synergyServerField.getText());
        AppPreferences.getInstance().putString("PREF_KEY_SYNERGY_FINGERPRINT", synergyFingerprintField.getText());
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_ENABLED", synergyEnabledCheckBox.isSelected());
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING", synergyReverseCheckBox.isSelected());
        AppPreferences.getInstance().putBoolean("PREF_KEY_SYNERGY_ENCRYPTED", synergyEncryptedCheckBox.isSelected());

        // Null means no shortcut was loaded or recorded, in which case the stored shortcut stays
        // unchanged.
        Set<Integer> savedKeys = shortcutRecorder.savedKeys;
        if (savedKeys != null) {
          HotkeyManager.Hotkey hotkey = new HotkeyManager.Hotkey(savedKeys);
          AppPreferences.getInstance().putString("PREF_KEY_SWITCH_SHORTCUT", hotkey.toString());
        }

        // The attach preference is stored as the selected element's side value, which the
        // constructor later decodes with bit tests.
        AppPreferences.getInstance().putInt("PREF_KEY_DEFAULT_ATTACH",
            attachModel.getElementAt(attachComboBox.getSelectedIndex()).side);
        // Deleted profiles are dropped only now, just before the list replaces the stored one, so
        // Cancel can still bring them back.
        profiles.removeAll(removedProfiles);
        ProfileStore.getInstance().setProfiles(profiles);
        AppPreferences.getInstance().putInt("PREF_KEY_DEFAULT_ALIGN",
            alignModel.getElementAt(alignComboBox.getSelectedIndex()).side);
        dispose();
      }
    });

    // Cancel only closes the window: the preference writes and the ProfileStore update happen in
    // the OK handler alone.
    this.cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });

    // call dispose on window close
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Routing the close button through dispose clears the static instance and the listener
    // registrations, just as OK and Cancel do.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });

    // catch escape presses
    this.contentPanel.registerKeyboardAction(new ActionListener() {
      // Escape anywhere inside the form behaves like Cancel.
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // Align options
    this.alignModel = new DefaultComboBoxModel<>(new Edges.Side[0]);
    this.alignComboBox.setModel(this.alignModel);

    // Kept in a variable so that the attach listener can detach and reattach the same listener
    // object.
    final ActionListener canvasRefresher = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        refreshCanvas();
      }
    };

    // Attach options
    this.attachModel = new DefaultComboBoxModel<>(
        new Edges.Side[] {new Edges.Side(Edges.Side.Left), new Edges.Side(Edges.Side.Right),
                          new Edges.Side(Edges.Side.Top), new Edges.Side(Edges.Side.Bottom)});
    // Attach entries map to align choices: indexes 0 and 1 (Left, Right) offer Top and Bottom,
    // while 2 and 3 (Top, Bottom) offer Left and Right.
    this.attachComboBox.setModel(this.attachModel);
    this.attachComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Detaching first keeps the align box quiet while it is emptied and refilled, and the
        // remove-then-add order leaves exactly one registration after each run.
        alignComboBox.removeActionListener(canvasRefresher);
        if (attachComboBox.getSelectedIndex() != 0 && attachComboBox.getSelectedIndex() != 1) {
          // Emptying and adding to a DefaultComboBoxModel selects the first added entry, so after
          // the refill the align index is 0, which refreshCanvas relies on.
          alignModel.removeAllElements();
          alignModel.addElement(new Edges.Side(Edges.Side.Left));
          alignModel.addElement(new Edges.Side(Edges.Side.Right));
        } else {
          alignModel.removeAllElements();
          alignModel.addElement(new Edges.Side(Edges.Side.Top));
          alignModel.addElement(new Edges.Side(Edges.Side.Bottom));
        }
        // One redraw after the refill replaces the redraws the align box would otherwise have
        // fired for each element change.
        refreshCanvas();
        alignComboBox.addActionListener(canvasRefresher);
      }
    });
    this.arrangementCanvas.setBackground(Color.WHITE);
    this.arrangementCanvas.listener = new BlockPanel.ChangeListener() {
      // Converts the dragged layout into pairings. Blocks in anchored start as placed, and each
      // pass tries every pending block against the placed ones: the first adjacent block gives an
      // EdgePairing, and a later neighbour on the other axis upgrades it to a CornerPairing.
      public void onChanged() {
        BlockPanel canvas = arrangementCanvas;
        Map arrangement = new HashMap<>();
        // Attach each free block to the blocks already placed, starting from the anchored ones
        List<ScreenRegion> placed = new ArrayList<>(canvas.anchored);
        List<ScreenRegion> pending = new ArrayList<>(canvas.stack);
        // Each pass removes the blocks it placed, and blocks placed earlier in the same pass can
        // already serve as neighbours for later blocks.
        while (pending.size() > 0) {
          for (ScreenRegion region : pending) {
            EdgePairing edge = null;
            CornerPairing corner = null;
            for (ScreenRegion other : placed) {
              if (!region.isAdjacentTo(other)) {
                continue;
              }
              if (corner == null && edge == null) {
                int side = region.getAdjacentEdge(other);
                int otherSide = Edges.mirrorEdge(side);
                int align;
                // For a Top or Bottom contact the align side is the horizontal end that lies
                // closer. Example: other.x 0 and getRight() 1920, region.x 1700 and getRight()
                // 2100; since 1700 is larger than 180 the align is Right and the offset below is
                // 2100 - 1920 = 180.
                if (side != Edges.Side.Left && side != Edges.Side.Right) {
                  align = Math.abs(other.bounds.x - region.bounds.x) < Math.abs(other.getRight() - region.getRight()) ? Edges.Side.Left : Edges.Side.Right;
                } else {
                  // For a Left or Right contact the same comparison uses the vertical ends,
                  // picking Top or Bottom.
                  align = Math.abs(other.bounds.y - region.bounds.y) < Math.abs(other.getBottom() - region.getBottom()) ? Edges.Side.Top : Edges.Side.Bottom;
                }
                int offset;
                if (align == Edges.Side.Left) {
                  offset = region.bounds.x - other.bounds.x;
                } else if (align == Edges.Side.Right) {
                  offset = region.getRight() - other.getRight();
                } else if (align == Edges.Side.Top) {
                  offset = region.bounds.y - other.bounds.y;
                } else {
                  offset = align == Edges.Side.Bottom ? region.getBottom() - other.getBottom() : 0;
                }
                // Keyed by the neighbour's title and text pair, with the neighbour's side (the
                // mirror of the region's side), the region's side, the align side and the offset.
                edge = new EdgePairing(new StringPair(other.title, other.text), otherSide, side, align, offset);
                continue;
              }
              if (edge == null) {
                continue;
              }
              int side = region.getAdjacentEdge(other);
              // A second neighbour touching on the same side or its mirror adds nothing, so only a
              // neighbour on the crossing axis turns the edge into a corner.
              if (Edges.mirrorEdge(edge.side) == side || edge.side == side) {
                continue;
              }
              int otherSide = Edges.mirrorEdge(side);
              if (side == Edges.Side.Left || side == Edges.Side.Right) {
                // The neighbour met on a Left or Right side is passed first and the earlier edge
                // second; the else branch keeps the earlier edge first.
                corner = new CornerPairing(new StringPair(other.title, other.text), otherSide, side,
                    edge.anchor, edge.anchorSide, edge.side);
              } else {
                corner = new CornerPairing(edge.anchor, edge.anchorSide, edge.side,
                    new StringPair(other.title, other.text), otherSide, side);
              }
              // Clearing the edge and breaking stops the scan once a corner is found, so a region
              // records at most one corner.
              edge = null;
              break;
            }
            // A region with no adjacent placed block gets no entry and stays pending for the next
            // pass.
            if (corner != null) {
              arrangement.put(new StringPair(region.title, region.text), corner);
              placed.add(region);
            } else if (edge != null) {
              arrangement.put(new StringPair(region.title, region.text), edge);
              placed.add(region);
            }
          }
          pending.removeAll(placed);
        }
        // A canvas edit with no matching profile creates one from the current screens and devices
        // and puts it at the head of the list.
        if (activeProfile == null) {
          // create new user profile
          activeProfile = new DisplayLayout(ScreenService.getInstance().getScreens(), availableDevices);
          profiles.add(0, activeProfile);
        } else if (removedProfiles.contains(activeProfile)) {
          // Editing the layout of a profile marked for deletion takes it back out of the deletion
          // list.
          removedProfiles.remove(activeProfile);
        }
        // The result stays here until OK copies it into the active profile, so Cancel discards it.
        arrangementMap = arrangement;
        refreshProfiles();
      }
    };
    
    // Both registrations are undone in dispose.
    ScreenBoundsWatcher.getInstance().addListener(this);
    this.host = host;
    host.listeners.add(this);
    
    this.availableDevices = host.getDeviceConfigs();
    
    // Bits are tested in the order Left, Right, Top; a value with both the Left and Top bits
    // selects index 0, and a value of 0 falls through to Bottom at index 3.
    int attachPref = AppPreferences.getInstance().getInt("PREF_KEY_DEFAULT_ATTACH");
    if ((attachPref & Edges.Side.Left) > 0) {
      this.attachComboBox.setSelectedIndex(0);
    } else if ((attachPref & Edges.Side.Right) > 0) {
      this.attachComboBox.setSelectedIndex(1);
    } else if ((attachPref & Edges.Side.Top) > 0) {
      this.attachComboBox.setSelectedIndex(2);
    } else {
      this.attachComboBox.setSelectedIndex(3);
    }
    int alignPref = AppPreferences.getInstance().getInt("PREF_KEY_DEFAULT_ALIGN");
    // The align box has only two entries, whose meaning depends on the attach side, so Left and
    // Top map to index 0 and Right and Bottom to index 1; a value of 0 selects index 1.
    if ((alignPref & Edges.Side.Left) > 0) {
      this.alignComboBox.setSelectedIndex(0);
    } else if ((alignPref & Edges.Side.Right) > 0) {
      this.alignComboBox.setSelectedIndex(1);
    } else if ((alignPref & Edges.Side.Top) > 0) {
      this.alignComboBox.setSelectedIndex(0);
    } else {
      this.alignComboBox.setSelectedIndex(1);
    }

    // A copy, so that deletions and insertions in this window do not touch the store's own list
    // before OK.
    this.profiles = new ArrayList<>(ProfileStore.getInstance().getProfiles());
    // May return null when no stored profile fits the current screens and devices; the canvas
    // listener then creates a profile on the first edit.
    this.activeProfile = ProfileStore.getInstance().findMatchingProfile(
        ScreenService.getInstance().getScreens(), this.availableDevices);

    this.adbPathField.setText(AppPreferences.getInstance().getString("PREF_KEY_ADB_PATH"));

    this.dataFolderField.setText(AppPreferences.getInstance().getString("PREF_KEY_DATA_PATH"));

    // The switch delay row stays hidden, while its field is still filled with the stored value.
    this.switchDelayLabel.setVisible(false);
    this.switchDelayField.setVisible(false);
    this.switchDelayField.setText(Integer.toString(AppPreferences.getInstance()
        .getInt("PREF_KEY_SWITCH_DELAY")));

    this.darkTrayCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_DARK_TRAY_ICON"));

    this.disableBorderCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_DISABLE_BORDER_SWITCH"));

    this.localCoordinatesCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_LOCAL_COORDINATES"));

    // A stored shortcut that parses to null leaves the recorder without keys, and the OK handler
    // then keeps the stored shortcut.
    HotkeyManager.Hotkey hotkey = HotkeyManager.Hotkey.parse(AppPreferences.getInstance().getString("PREF_KEY_SWITCH_SHORTCUT"));
    if (hotkey != null) {
      this.shortcutRecorder.savedKeys = hotkey.keyCodes;
      this.shortcutRecorder.refreshText();
    }

    this.synergyEnabledCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_SYNERGY_ENABLED"));
    this.synergyServerField.setText(AppPreferences.getInstance()
        .getString("PREF_KEY_SYNERGY_SERVER_IP"));
    this.synergyFingerprintField.setText(AppPreferences.getInstance()
        .getString("PREF_KEY_SYNERGY_FINGERPRINT"));
    this.synergyEncryptedCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_SYNERGY_ENCRYPTED"));
    this.synergyReverseCheckBox.setSelected(AppPreferences.getInstance()
        .getBoolean("PREF_KEY_SYNERGY_REVERSE_SCROLLING"));

    // The profile list and canvas are drawn once all state is loaded, and the canvas uses the
    // active profile found above.
    this.refreshProfiles();
    this.refreshCanvas();

    // Auto-resize
    this.setMinimumSize(new Dimension(400, 520));
    this.setAlwaysOnTop(true);
    this.pack();

    // Centres the window on the monitor under the pointer; for bounds x 1920 and width 1920 with a
    // window width of 400, x = 1920 + 960 - 200 = 2680.
    GraphicsDevice monitor = MouseInfo.getPointerInfo().getDevice();
    Rectangle bounds = monitor.getDefaultConfiguration().getBounds();
    this.setLocation(new Point(
        (int) (bounds.x + bounds.width / 2f - this.getWidth() / 2f),
        (int) (bounds.y + bounds.height / 2f - this.getHeight() / 2f)));
    
    // iffy way for the window to stay on top
    this.setAlwaysOnTop(true);
  }
  
  /**
   * Rebuilds the profile list from the profiles field: the active profile moves to the front,
   * deleted ones are dropped, and each remaining profile gets a status row, a computer row and a
   * device row.
   */
  private void refreshProfiles() {
    if (activeProfile != null) {
      profiles.remove(activeProfile);
      profiles.add(0, activeProfile);
    }
    // Runs after the move to the front, so a deleted active profile still disappears from the
    // list, although activeProfile keeps pointing to it.
    profiles.removeAll(removedProfiles);
    // Rebuild the profile rows with alternating backgrounds
    profilesListPanel.removeAll();
    // Clears the size pinned by the previous call, so the preferred size below is worked out from
    // the new rows.
    profilesListPanel.setPreferredSize(null);
    profilesListPanel.setLayout(new BoxLayout(profilesListPanel, BoxLayout.Y_AXIS));
    for (int i = 0; i < profiles.size(); i++) {
      final DisplayLayout profile = profiles.get(i);
      JPanel parent = profilesListPanel;
      // Even rows are white and odd rows light grey, which keeps the three lines of one profile
      // visually grouped.
      Color bg = i % 2 == 0 ? Color.WHITE : new Color(240, 240, 240);

      final JPanel rowwrap = new JPanel();
      rowwrap.setLayout(new BoxLayout(rowwrap, BoxLayout.Y_AXIS));
      rowwrap.setBackground(bg);
      rowwrap.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

      // Create top row and status label
      final JPanel row = new JPanel();
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      row.setBackground(bg);
      row.setAlignmentX(Component.LEFT_ALIGNMENT);
      final JLabel status = new JLabel();
      status.setFont(status.getFont().deriveFont(Font.BOLD).deriveFont(status.getFont().getSize() + 0.5f)); 
      status.setBackground(bg);
      row.add(status);
      final JLabel deleteLbl = new JLabel();
      deleteLbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
      deleteLbl.setText(String.format("<HTML><U>%s</U></HTML>",
          StringResources.getString("SETTINGS_DIALOG_PROFILES_DELETE_KEY")));
      Map attributes = deleteLbl.getFont().getAttributes();
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      deleteLbl.setFont(deleteLbl.getFont().deriveFont(deleteLbl.getFont().getSize() - 2f));
      deleteLbl.addMouseListener(new MouseListener() {
        // Deletion only marks the profile; both views are redrawn, and the store changes only when
        // OK removes the marked profiles.
        public void mouseClicked(MouseEvent e) {
          removedProfiles.add(profile);
          refreshProfiles();
          refreshCanvas();
        }
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
      });
      row.add(deleteLbl);

      rowwrap.add(row);
      // The status text tells which profile matches the current screens and devices.
      if (profile.equals(activeProfile)) {
        status.setText(StringResources.getString("SETTINGS_DIALOG_PROFILES_CURRENT_KEY") + "   ");
      } else {
        status.setText(StringResources.getString("SETTINGS_DIALOG_PROFILES_INACTIVE_KEY") + "   ");
      }
      
      JPanel row2 = new JPanel();
      row2.setBackground(bg);
      row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
      row2.setAlignmentX(Component.LEFT_ALIGNMENT);
      
      JLabel head2 = new JLabel();
      head2.setBackground(bg);
      head2.setFont(head2.getFont().deriveFont(Font.BOLD));
      head2.setText(StringResources.getString("SETTINGS_DIALOG_PROFILES_COMPUTER_KEY") + ": ");
      JLabel row2Text = new JLabel();
      row2Text.setBackground(bg);
      row2Text.setFont(row2Text.getFont().deriveFont(row2Text.getFont().getSize() - 2f));
      
      row2Text.setText(profile.describeRectangles());
      row2.add(head2);
      row2.add(row2Text);
      
      JPanel row3 = new JPanel();
      row3.setBackground(bg);
      row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
      row3.setAlignmentX(Component.LEFT_ALIGNMENT);
      
      JLabel head3 = new JLabel();
      head3.setBackground(bg);
      head3.setFont(head2.getFont().deriveFont(Font.BOLD));
      head3.setText(StringResources.getString("SETTINGS_DIALOG_PROFILES_DEVICES_KEY") + ": ");
      JLabel row3Text = new JLabel();
      row3Text.setBackground(bg);
      row3Text.setFont(row3Text.getFont().deriveFont(row3Text.getFont().getSize() - 2f));
      
      row3Text.setText(profile.describeEntries());
      row3.add(head3);
      row3.add(row3Text);
      
      rowwrap.add(row2);
      rowwrap.add(row3);
      
      rowwrap.setAlignmentX(Component.LEFT_ALIGNMENT);
      parent.add(rowwrap);
    }
    // Pins the list to the preferred size of its new rows so the scroll pane sees the full height.
    profilesListPanel.setPreferredSize(profilesListPanel.getPreferredSize()); 
    profilesListPanel.validate();
    
    // Average row height sets the viewport to about two rows; for three profiles totalling 180
    // pixels, 60 per row gives a height of 126 and a scroll step of 30; an empty list uses 25,
    // giving 52.
    int minscrollheight = profiles.size() > 0 ? profilesListPanel.getPreferredSize().height / profiles.size() : 25;
    profilesScrollPane.setPreferredSize(new Dimension(profilesScrollPane.getPreferredSize().width, (int) (minscrollheight * 2.1f)));
    // Matching the list width to the viewport keeps rows from adding a horizontal scroll bar.
    profilesListPanel.setPreferredSize(new Dimension(profilesScrollPane.getPreferredSize().width, profilesListPanel.getPreferredSize().height));
    profilesScrollPane.getVerticalScrollBar().setUnitIncrement((int) (minscrollheight * 0.5f));
    
    profilesListPanel.validate();
    validate();
    repaint();
  }
  
  /**
   * Redraws the canvas from scratch: the arrangement source is the unsaved edit if any, otherwise
   * the active profile's lookup unless that profile is marked deleted, otherwise none.
   */
  private void refreshCanvas() {
    BlockPanel canvas = arrangementCanvas;
    canvas.blocks.clear();
    canvas.stack.clear();
    canvas.anchored.clear();
    canvas.selected = null;
    canvas.repaint();
    List<Screen> externalScreens = new ArrayList<>();
    for (DeviceConfig dev : this.availableDevices) {
      // Every device starts at the origin; the arrangement engine moves it to its place.
      externalScreens.add(new ExternalScreen(dev, new Point(0, 0)));
    }
    Map<StringPair, SerializableBase> arrangement = null;
    if (arrangementMap != null) {
      arrangement = arrangementMap;
    } else {
      if (activeProfile != null && !removedProfiles.contains(activeProfile)) {
        arrangement = activeProfile.lookup;
      }
    }
    // Both selected sides go to the ArrangementEngine, which uses them together with the chosen
    // arrangement.
    int attach = this.attachModel.getElementAt(this.attachComboBox.getSelectedIndex()).side;
    int align = this.alignModel.getElementAt(this.alignComboBox.getSelectedIndex()).side;
    ArrangementEngine engine = new ArrangementEngine(attach, align);
    List<Screen> rs = engine.arrange(ScreenService.getInstance().getScreens(),
        externalScreens, arrangement);
    // The computer's own screens are added after the arranged devices so that both kinds of screen
    // appear as blocks.
    rs.addAll(ScreenService.getInstance().getScreens());
    for (Screen r : rs) {
      ScreenRegion reg = new ScreenRegion(r.name, r.getName(), r.bounds, r.isInternal());
      canvas.blocks.add(reg);
      // Blocks with the active flag go to anchored, the rest to stack; the change listener treats
      // these as the fixed starting points and the blocks to place.
      if (reg.active) {
        canvas.anchored.add(reg);
      } else {
        canvas.stack.add(reg);
      }
      // Scale and centring are recomputed after every block, so the last call covers the whole
      // set.
      canvas.updateScale();
      canvas.centerContent();
      canvas.repaint();
    }
  }

  /**
   * Open settings dialog. Bring it to the front if already open.
   */
  public static void open(DeviceMonitor host) {
    // The first call builds and shows the window; later calls reuse the open one.
    if (SettingsDialog.instance == null) {
      SettingsDialog.instance = new SettingsDialog(host);
      SettingsDialog.instance.setVisible(true);
    } else {
      // Hiding and showing again, then toggling always-on-top, brings the open window back to the
      // front.
      SettingsDialog.instance.setVisible(false);
      SettingsDialog.instance.setVisible(true);
      // iffy way for the window to stay on top
      SettingsDialog.instance.setAlwaysOnTop(false);
      SettingsDialog.instance.setAlwaysOnTop(true);
    }
  }

  @Override
  public void dispose() {
    instance = null;
    ScreenBoundsWatcher.getInstance().removeListener(this);
    this.host.listeners.remove(this);
    super.dispose();
  }

  @Override
  public void onBoundsChanged() {
    this.availableDevices = new ArrayList<>(host.getDeviceConfigs());
    this.activeProfile = ProfileStore.getInstance().findMatchingProfile(
        ScreenService.getInstance().getScreens(), this.availableDevices);
    this.arrangementMap = null;
    this.refreshProfiles();
    this.refreshCanvas();
  }

  @Override
  public void onChanged() {
    this.onBoundsChanged();
  }

  /**
   * Builds a font from the given name, style and size, falling back to the default font's value
   * for each missing part; with no default font it returns null and callers keep their font.
   */
  private static Font createFont(String fontName, int style, int size, Font defaultFont) {
    if (defaultFont == null) {
      return null;
    }
    // Falls back to the default font's name when none is given or the named font cannot show both
    // 'a' and '1'.
    if (fontName == null || !new Font(fontName, Font.PLAIN, 10).canDisplay('a')
        || !new Font(fontName, Font.PLAIN, 10).canDisplay('1')) {
      fontName = defaultFont.getName();
    }
    // A negative style or size means keep the default font's value, as the callers do with -1.
    Font basefont = new Font(fontName, style >= 0 ? style : defaultFont.getStyle(),
        size >= 0 ? size : defaultFont.getSize());
    // on macOS build the font directly instead of through a StyleContext
    if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac")) {
      Font finalfont = new Font(basefont.getFamily(), basefont.getStyle(), basefont.getSize());
      return finalfont instanceof FontUIResource ? finalfont : new FontUIResource(finalfont);
    }
    // Elsewhere the family, style and size go through a StyleContext, and either result is wrapped
    // as a FontUIResource.
    StyleContext stylectx = new StyleContext();
    Font finalfont = stylectx.getFont(basefont.getFamily(), basefont.getStyle(),
        basefont.getSize());
    return finalfont instanceof FontUIResource ? finalfont : new FontUIResource(finalfont);
  }

}
