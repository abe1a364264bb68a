/*
 * Modal settings dialog with two tabs. One tab holds a checkbox per main category, filled from a
 * hidden-category bitmask read from the misc table. The other holds usage settings, each prefilled
 * from fields on MainWin.instance. On Use, the mask, warning days, warning flags and sort bits are
 * written back to misc through the database worker. The screen, click, layout, result limit and
 * image path settings are stored on MainWin, after which its config is saved and the images are
 * reloaded. While the dialog is open, the listener keeps the two warning combos ordered and
 * enables the resolution choice according to the device type.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class SettingsDialog extends JDialog
{
  /**
   * One checkbox per main category except the last name in mainCategoryNames; checkbox i matches
   * bit i of the hidden mask.
   */
  private JCheckBox[] categoryChecks = new JCheckBox[MainWin.instance.mainCategoryNames.length - 1];
  private JButton useButton = new JButton(MainWin.instance.texts.getString("p_use"));
  private JButton cancelButton = new JButton(MainWin.instance.texts.getString("cancel"));
  /**
   * Rebuilt from scratch each time Use is pressed: bit i is set when checkbox i is unchecked.
   */
  int hiddenMask = 0;
  JTabbedPane tabs = new JTabbedPane();
  JPanel categoryPanel = new JPanel();
  JPanel usagePanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  private JTextField pathField = new JTextField();
  private JButton browseButton = new JButton("...");
  private String[] sortOptions = { MainWin.instance.texts.getString("p_sort1"),
                                   MainWin.instance.texts.getString("p_sort2"),
                                   MainWin.instance.texts.getString("p_sort3"),
                                   MainWin.instance.texts.getString("p_sort4") };
  /**
   * The selected index of this list is stored directly as MainWin.screenSize.
   */
  private String[] resolutions = { "640x480", "800x480", "800x600", "1024x600" };
  private String[] onOffOptions = { MainWin.instance.texts.getString("p_on"),
                                    MainWin.instance.texts.getString("p_off") };
  private String[] deviceTypes = { "Touch-PC", "Desktop-PC" };
  /**
   * Eight entries, indices 0 to 7, which Use turns into 1, 2, 3, 5, 7, 10, 14 and 30 days.
   */
  private String[] warn1Options = { "1 " + MainWin.instance.texts.getString("p_day"),
                                    "2 " + MainWin.instance.texts.getString("p_days"),
                                    "3 " + MainWin.instance.texts.getString("p_days"),
                                    "5 " + MainWin.instance.texts.getString("p_days"),
                                              "7 " + MainWin.instance.texts.getString("p_days"),
                                              "10 " + MainWin.instance.texts.getString("p_days"), "14 " + MainWin.instance.texts.getString("p_days"),
                                              "1 " + MainWin.instance.texts.getString("p_month") };
  /**
   * Same eight choices as the first warning plus an "off" entry at index 8, which Use turns into 0
   * days.
   */
  private String[] warn2Options = { "1 " + MainWin.instance.texts.getString("p_day"),
                                    "2 " + MainWin.instance.texts.getString("p_days"),
                                    "3 " + MainWin.instance.texts.getString("p_days"),
                                    "5 " + MainWin.instance.texts.getString("p_days"),
                                    "7 " + MainWin.instance.texts.getString("p_days"),
                                    "10 " + MainWin.instance.texts.getString("p_days"), "14 " + MainWin.instance.texts.getString("p_days"),
                                    "1 " + MainWin.instance.texts.getString("p_month"), MainWin.instance.texts.getString("p_off") };
  /**
   * Twenty-one steps of 20; index i stands for a limit of (i + 1) * 20, so a resultLimit of 100
   * selects index 4.
   */
  private String[] windowSizes = { "20", "40", "60", "80", "100", "120", "140", "160", "180", "200",
                                   "220", "240", "260", "280", "300", "320", "340", "360", "380", "400",
                                   "420" };
  /**
   * This label sits beside resolutionCombo in row 3, not beside windowSizeCombo, and is enabled
   * and disabled together with the resolution combo.
   */
  private JLabel windowSizeLabel = new JLabel(MainWin.instance.texts.getString("p_winsize")+":");
  private ComboItemModel sortModel = new ComboItemModel();
  private ComboItemModel resolutionModel = new ComboItemModel();
  private ComboItemModel onOffModel = new ComboItemModel();
  private ComboItemModel deviceModel = new ComboItemModel();
  private ComboItemModel warn1Model = new ComboItemModel();
  private ComboItemModel warn2Model = new ComboItemModel();
  private ComboItemModel windowSizeModel = new ComboItemModel();
  private JCheckBox inAppCheck = new JCheckBox(MainWin.instance.texts.getString("p_in_app"));
  private JCheckBox mailCheck = new JCheckBox(MainWin.instance.texts.getString("p_by_mail"));
  private JCheckBox smsCheck = new JCheckBox(MainWin.instance.texts.getString("p_by_sms"));
  JComboBox sortCombo = new JComboBox(sortModel);
  JComboBox resolutionCombo = new JComboBox(resolutionModel);
  JComboBox deviceCombo = new JComboBox(deviceModel);
  JComboBox clickModeCombo = new JComboBox(onOffModel);
  JComboBox warn1Combo = new JComboBox(warn1Model);
  JComboBox warn2Combo = new JComboBox(warn2Model);
  JComboBox windowSizeCombo = new JComboBox(windowSizeModel);
  private SettingsListener listener = new SettingsListener();

  /**
   * Lets the user pick a folder only; the path field changes only when the chooser is approved, so
   * cancelling keeps the old path.
   */
  private void chooseFile()
  {
    JFileChooser chooser;

    chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      pathField.setText(chooser.getSelectedFile().toString());
    }
  }

  /**
   * Index 1 of deviceCombo ("Desktop-PC") greys out the resolution choice and its label; index 0
   * enables both.
   */
  private void updateResolutionEnabled()
  {
    if (deviceCombo.getSelectedIndex() == 1) {

      resolutionCombo.setEnabled(false);
      windowSizeLabel.setEnabled(false);
    } else {
      resolutionCombo.setEnabled(true);
      windowSizeLabel.setEnabled(true);
    }
  }

  /**
   * Fills every model and selects indices from MainWin's current values before any listener is
   * attached to those combos, so setting the initial values triggers no beeps and no warning-order
   * corrections.
   */
  private void buildUsagePanel()
  {
    JPanel panel2, panel3;

    panel2 = new JPanel();
    panel3 = new JPanel();
    sortModel.setItems(sortOptions);
    // Only the low four bits of sortMode hold the sort choice; Use keeps the higher bits.
    sortCombo.setSelectedIndex(MainWin.instance.sortMode & 0x0f);

    // bestBeforeFlags bit 1 is in-app, bit 2 is mail and bit 4 is SMS; each set bit ticks its
    // checkbox.
    if ((MainWin.instance.bestBeforeFlags & 1) != 0) {
      inAppCheck.setSelected(true);
    }

    if ((MainWin.instance.bestBeforeFlags & 2) != 0) {
      mailCheck.setSelected(true);
    }

    if ((MainWin.instance.bestBeforeFlags & 4) != 0) {
      smsCheck.setSelected(true);
    }

    smsCheck.addActionListener(listener);
    resolutionModel.setItems(resolutions);
    resolutionCombo.setSelectedIndex(MainWin.instance.screenSize);
    onOffModel.setItems(onOffOptions);
    clickModeCombo.setSelectedIndex(MainWin.instance.clickMode);
    deviceModel.setItems(deviceTypes);
    deviceCombo.setSelectedIndex(MainWin.instance.layoutMode);
    windowSizeModel.setItems(windowSizes);
    // Reverses the (index + 1) * 20 rule used on Use; this relies on resultLimit being a multiple
    // of 20 between 20 and 420.
    windowSizeCombo.setSelectedIndex(MainWin.instance.resultLimit / 20 - 1);
    warn1Model.setItems(warn1Options);
    warn2Model.setItems(warn2Options);

    // Maps a stored day count to the closest list entry using thresholds between the listed
    // values. For example, 4 days is above 2 and selects index 2 ("3 days"), and 30 is above 20
    // and selects index 7. A count below 1 matches no branch and sets no index.
    if (MainWin.instance.prewarnDays > 20) {
      warn1Combo.setSelectedIndex(7);
    } else if (MainWin.instance.prewarnDays > 12) {
      warn1Combo.setSelectedIndex(6);
    } else if (MainWin.instance.prewarnDays > 8) {
      warn1Combo.setSelectedIndex(5);
    } else if (MainWin.instance.prewarnDays > 6) {
      warn1Combo.setSelectedIndex(4);
    } else if (MainWin.instance.prewarnDays > 4) {
      warn1Combo.setSelectedIndex(3);
    } else if (MainWin.instance.prewarnDays > 2) {
      warn1Combo.setSelectedIndex(2);
    } else if (MainWin.instance.prewarnDays > 1) {
      warn1Combo.setSelectedIndex(1);
    } else if (MainWin.instance.prewarnDays >= 1) {
      warn1Combo.setSelectedIndex(0);
    }

    // Index 8 stands for "off" (0 days)
    if (MainWin.instance.expiryDays > 20) {
      warn2Combo.setSelectedIndex(7);
    } else if (MainWin.instance.expiryDays > 12) {
      warn2Combo.setSelectedIndex(6);
    } else if (MainWin.instance.expiryDays > 8) {
      warn2Combo.setSelectedIndex(5);
    } else if (MainWin.instance.expiryDays > 6) {
      warn2Combo.setSelectedIndex(4);
    } else if (MainWin.instance.expiryDays > 4) {
      warn2Combo.setSelectedIndex(3);
    } else if (MainWin.instance.expiryDays > 2) {
      warn2Combo.setSelectedIndex(2);
    } else if (MainWin.instance.expiryDays > 1) {
      warn2Combo.setSelectedIndex(1);
    } else if (MainWin.instance.expiryDays >= 1) {
      warn2Combo.setSelectedIndex(0);
    } else {
      // Any stored value below 1, including negative ones, selects the "off" entry.
      warn2Combo.setSelectedIndex(8);
    }

    // Column 0 holds the labels and columns 1 and 2 hold the controls; only the path field has a
    // horizontal weight, so it takes the extra width while the browse button stays at the right in
    // column 2.
    usagePanel.setLayout(new GridBagLayout());

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_prodsort") + ":"),
                   new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    usagePanel.add(sortCombo,
                   new GridBagConstraints(1, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 5), 0, 0));

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_prod_in_total_list") + ":"),
                   new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    usagePanel.add(windowSizeCombo,
                   new GridBagConstraints(1, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 5), 0, 0));

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_app_env") + ":"),
                   new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    usagePanel.add(deviceCombo,
                   new GridBagConstraints(1, 2, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 5), 0, 0));

    // Attached after deviceCombo already has its saved index, so the enabled state for the loaded
    // value is set by the explicit call at the end of this method.
    deviceCombo.addActionListener(listener);
    usagePanel.add(windowSizeLabel,
                   new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    usagePanel.add(resolutionCombo,
                   new GridBagConstraints(1, 3, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 5), 0, 0));

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_click") + ":"),
                   new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    usagePanel.add(clickModeCombo,
                   new GridBagConstraints(1, 4, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 5), 0, 0));

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_symbols") + ":"),
                   new GridBagConstraints(0, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    pathField.setColumns(20);
    usagePanel.add(pathField, new GridBagConstraints(1, 5, 1, 1, 0.01D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(1, 1, 1, 1), 0, 0));

    usagePanel.add(browseButton, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                 new Insets(1, 1, 1, 5), 0, 0));

    usagePanel.add(new JLabel(MainWin.instance.texts.getString("p_warn_bb") + ":"),
                   new GridBagConstraints(0, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0));

    // Both warning combos and their trailing label share one grid cell spanning three columns,
    // laid out left to right.
    panel2.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
    panel2.add(warn1Combo);
    // Nine visible rows let the second combo's nine entries show without scrolling.
    warn1Combo.setMaximumRowCount(9);
    warn1Combo.addActionListener(listener);
    panel2.add(warn2Combo);
    panel2.add(new JLabel(MainWin.instance.texts.getString("p_bb")));

    warn2Combo.setMaximumRowCount(9);
    warn2Combo.addActionListener(listener);
    usagePanel.add(panel2, new GridBagConstraints(1, 6, 3, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(1, 1, 1, 1), 0, 0));

    panel3.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
    panel3.add(inAppCheck);
    panel3.add(mailCheck);
    panel3.add(smsCheck);
    usagePanel.add(panel3, new GridBagConstraints(1, 7, 3, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(1, 1, 1, 5), 0, 0));

    // Empty filler in row 8 with full weight absorbs the extra space, keeping the real rows packed
    // at the top.
    usagePanel.add(new JLabel(), new GridBagConstraints(0, 8, 4, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                new Insets(1, 1, 1, 1), 0, 0));

    browseButton.addActionListener(listener);
    pathField.setText(MainWin.instance.imagePath);
    // Needed because deviceCombo's listener was not attached yet when its saved index was
    // selected.
    updateResolutionEnabled();
  }

  /**
   * Passing true makes the dialog modal, so setVisible(true) at the end blocks and the constructor
   * only returns after the dialog is disposed.
   */
  public SettingsDialog(Frame parent)
  {
    super(parent, true);

    DefaultListModel hiddenRow;
    int hiddenMap;
    int i;
    int bit;

    bit = 1;
    hiddenMap = 0;
    // Reads the misc table with scope 2. If nothing comes back or the result is empty, the mask
    // stays 0 and every category starts checked.
    hiddenRow = MainWin.instance.database.query(2, "SELECT * from misc");

    if (hiddenRow != null && hiddenRow.size() > 0) {
      // Only the first row is used, and it is cast to ArticleRecord to read its mask.
      hiddenMap = ((ArticleRecord) hiddenRow.elementAt(0)).hiddenMask;
    }

    getContentPane().setLayout(new BorderLayout(1, 1));
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));
    // Thirteen rows of two columns for the category checkboxes.
    categoryPanel.setLayout(new GridLayout(13, 2, 1, 1));
    getContentPane().add(tabs, BorderLayout.CENTER);
    tabs.add(categoryPanel, MainWin.instance.texts.getString("p_cats"));
    buildUsagePanel();

    tabs.add(usagePanel, MainWin.instance.texts.getString("p_usage"));
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(useButton, null);
    cancelButton.addActionListener(listener);
    useButton.addActionListener(listener);

    // A set bit in the mask marks a hidden category
    for (i = 0; i < MainWin.instance.mainCategoryNames.length - 1; i++) {
      categoryChecks[i] = new JCheckBox(MainWin.instance.mainCategoryNames[i]);
      categoryChecks[i].setMargin(new Insets(1, 5, 2, 5));

      // A clear bit means visible, so the box is ticked. For example, a mask of 5 leaves
      // categories 0 and 2 unticked.
      if ((hiddenMap & bit) == 0) {
        categoryChecks[i].setSelected(true);
      }

      // Moves to the next bit so that bit i always pairs with category i, the same pairing Use
      // relies on when rebuilding the mask.
      bit <<= 1;

      categoryPanel.add(categoryChecks[i]);
    }

    // Packing first gives the dialog its preferred size, which the centering below needs.
    pack();

    int x = MainWin.instance.getX();
    int y = MainWin.instance.getY();

    // Centers the dialog over the main window, then clamps it to 0. For example, a 640-wide window
    // at x=0 with a 700-wide dialog gives -30, which becomes 0.
    x += (MainWin.instance.getSize().width - getSize().width) / 2;
    y += (MainWin.instance.getSize().height - getSize().height) / 2;

    if (x < 0) {
      x = 0;
    }

    if (y < 0) {
      y = 0;
    }

    setBounds(x, y, getSize().width, getSize().height);
    setTitle(MainWin.instance.texts.getString("p_settings"));
    setVisible(true);
  }

  class SettingsListener
    implements ActionListener
  {
    /**
     * Handles every control in the dialog; changes other than Use only touch the dialog's own
     * widgets, and Cancel discards them.
     */
    public void actionPerformed(ActionEvent ae)
    {
      Object source;
      int bit;
      int i;

      source = ae.getSource();

      // clickMode 0 is the first on/off entry; only then does each action beep.
      if (MainWin.instance.clickMode == 0) {
        MainWin.instance.toolkit.beep();
      }

      if (source == deviceCombo) {

        updateResolutionEnabled();

      } else if (source == warn1Combo) {

        // While the second warning is active, the first warning's index must be at least 1 and
        // strictly greater than the second's. For example, with the second at index 3 and the
        // first picked as 2, the second drops to 1. Setting the other combo fires this listener
        // again, but that pass finds the pair already ordered and changes nothing.
        if (warn2Combo.getSelectedIndex() < 8) {

          if (warn1Combo.getSelectedIndex() < 1) {
            warn1Combo.setSelectedIndex(1);
          }

          if (warn1Combo.getSelectedIndex() <= warn2Combo.getSelectedIndex()) {
            warn2Combo.setSelectedIndex(warn1Combo.getSelectedIndex() - 1);
          }

        }

      } else if (source == warn2Combo) {

        // An active second warning is capped at index 6 (14 days), so the first warning can still
        // sit one index higher. For example, picking 7 for the second sets it back to 6 and moves
        // the first to 7.
        if (warn2Combo.getSelectedIndex() < 8) {

          if (warn2Combo.getSelectedIndex() > 6) {
            warn2Combo.setSelectedIndex(6);
          }

          if (warn1Combo.getSelectedIndex() <= warn2Combo.getSelectedIndex()) {
            warn1Combo.setSelectedIndex(warn2Combo.getSelectedIndex() + 1);
          }

        }

      } else if (source == useButton) {
        // The mask is rebuilt bit by bit from the checkboxes, mirroring how the constructor
        // decoded it.
        bit = 1;
        hiddenMask = 0;

        for (i = 0; i < MainWin.instance.mainCategoryNames.length - 1; i++) {

          if (categoryChecks[i].isSelected() == false) {
            hiddenMask |= bit;
          }

          bit <<= 1;
        }

        // Turns the list index back into a day count; these are the same values the dialog's
        // thresholds map back to the same indices.
        if (warn1Combo.getSelectedIndex() == 0) {
          MainWin.instance.prewarnDays = 1;
        } else if (warn1Combo.getSelectedIndex() == 1) {
          MainWin.instance.prewarnDays = 2;
        } else if (warn1Combo.getSelectedIndex() == 2) {
          MainWin.instance.prewarnDays = 3;
        } else if (warn1Combo.getSelectedIndex() == 3) {
          MainWin.instance.prewarnDays = 5;
        } else if (warn1Combo.getSelectedIndex() == 4) {
          MainWin.instance.prewarnDays = 7;
        } else if (warn1Combo.getSelectedIndex() == 5) {
          MainWin.instance.prewarnDays = 10;
        } else if (warn1Combo.getSelectedIndex() == 6) {
          MainWin.instance.prewarnDays = 14;
        } else if (warn1Combo.getSelectedIndex() == 7) {
          MainWin.instance.prewarnDays = 30;
        }

        if (warn2Combo.getSelectedIndex() == 0) {
          MainWin.instance.expiryDays = 1;
        } else if (warn2Combo.getSelectedIndex() == 1) {
          MainWin.instance.expiryDays = 2;
        } else if (warn2Combo.getSelectedIndex() == 2) {
          MainWin.instance.expiryDays = 3;
        } else if (warn2Combo.getSelectedIndex() == 3) {
          MainWin.instance.expiryDays = 5;
        } else if (warn2Combo.getSelectedIndex() == 4) {
          MainWin.instance.expiryDays = 7;
        } else if (warn2Combo.getSelectedIndex() == 5) {
          MainWin.instance.expiryDays = 10;
        } else if (warn2Combo.getSelectedIndex() == 6) {
          MainWin.instance.expiryDays = 14;
        } else if (warn2Combo.getSelectedIndex() == 7) {
          MainWin.instance.expiryDays = 30;
        } else if (warn2Combo.getSelectedIndex() == 8) {
          MainWin.instance.expiryDays = 0;
        }

        // Flags start from zero, so an unticked box clears its bit instead of keeping the old
        // value.
        MainWin.instance.bestBeforeFlags = 0;

        if (inAppCheck.isSelected()) {
          MainWin.instance.bestBeforeFlags = 1;
        }

        if (mailCheck.isSelected()) {
          MainWin.instance.bestBeforeFlags |= 2;
        }

        if (smsCheck.isSelected()) {
          MainWin.instance.bestBeforeFlags |= 4;
        }

        // Clears the low four bits and ORs in the sort index, keeping whatever the upper bits of
        // sortMode hold.
        MainWin.instance.sortMode &= 0xfffffff0;
        MainWin.instance.sortMode |= sortCombo.getSelectedIndex();

        // Writes the mask, sort mode, both warning day counts and warning flags to the misc table
        // with the same scope 2 used for reading it.
        MainWin.instance.database.execute(2, "UPDATE misc SET cat1hidden='" + hiddenMask
                       + "', uiflags='" + MainWin.instance.sortMode
                       + "', warn1='" + MainWin.instance.prewarnDays
                       + "', warn2='" + MainWin.instance.expiryDays
                       + "', warnflags='" + MainWin.instance.bestBeforeFlags + "'");

        // These settings are not written to the table; they are kept on MainWin and persisted by
        // saveConfig.
        MainWin.instance.screenSize = resolutionCombo.getSelectedIndex();
        MainWin.instance.clickMode = clickModeCombo.getSelectedIndex();
        MainWin.instance.layoutMode = deviceCombo.getSelectedIndex();
        MainWin.instance.resultLimit = (windowSizeCombo.getSelectedIndex() + 1) * 20;
        MainWin.instance.imagePath = pathField.getText();
        MainWin.instance.saveConfig();
        // Runs after imagePath has been updated so the images are loaded from the newly chosen
        // folder.
        MainWin.instance.loadImages();
        dispose();

      } else if (source == cancelButton) {
        dispose();

      } else if (source == browseButton) {
        chooseFile();

      } else if (source == smsCheck) {

        // The notice appears only when SMS is switched on, not when it is switched off.
        if (smsCheck.isSelected() == true) {
          JOptionPane.showMessageDialog(null, MainWin.instance.texts.getString("p_charge_sms"),
                                        MainWin.instance.texts.getString("info"), JOptionPane.INFORMATION_MESSAGE);
        }
      }
    }
  }
}
