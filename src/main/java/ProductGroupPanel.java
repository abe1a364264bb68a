/*
 * Edits the product groups in table prodgroup (database handle 9) and keeps a combo box model in
 * step, where entry 0 means no group and entry i+1 is row i. Each rebuild reads the groups ordered
 * by idx into parallel arrays of name fields, change and delete buttons, ids and thresholds, all
 * indexed by row and counted by groupCount. Adding a group inserts it and rebuilds every row.
 * Deleting removes one row in place and resets items of table main that used it to -1. Renaming is
 * enabled by typing and saved by the row's change button. setCallback must be called after
 * construction to fill the combo model.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProductGroupPanel extends JPanel {
 private JButton newGroupButton = new JButton( MainWin.instance.texts.getString("pg_create_new") );
 private JButton okButton = new JButton( MainWin.instance.texts.getString("ok") );
 private JTextField nameField = new JTextField();
 /**
  * Rows currently shown; after a delete, array slots from this index on hold leftovers of shifted
  * rows.
  */
 private int groupCount = 0;

 private GroupActionListener groupListener = new GroupActionListener();
 private GroupKeyListener keyListener = new GroupKeyListener(this);

 /**
  * Null until a rebuild finds at least one group.
  */
 private JTextField nameFields[];
 private JButton changeButtons[];
 private JButton deleteButtons[];
 private int groupIds[];
 private int thresholds[];

 private ComboItemModel callback;

 int selectedGroupId() {
  int index;
  index = MainWin.instance.productGroupCombo.getSelectedIndex();
  // Index 0 is the no-group entry and yields -1; index 3 returns groupIds[2].
  return index <= 0 ? -1 : groupIds[index-1];
 }
 void selectGroup(int groupid) {
  int i;
  // -1 selects the no-group entry; an id that matches no row leaves the selection unchanged.
  if( groupid == -1 ) {
   MainWin.instance.productGroupCombo.setSelectedIndex(0);
   return;
  }
  for( i = 0; i < groupCount; i++ ) {
   if( groupid == groupIds[i] ) MainWin.instance.productGroupCombo.setSelectedIndex(i+1);
  }
 }
 int selectedThreshold() {
  int index;
  index = MainWin.instance.productGroupCombo.getSelectedIndex();
  // With no group selected the alarm spinner value is used instead.
  return index <= 0 ? MainWin.instance.alarmSpinner.getValue() : thresholds[index-1];
 }
 /**
  * t is a combo index, not a group id: row t-1 takes the spinner value, and only when it differs
  * is the database written; 0 and negatives are ignored.
  */
 void setThreshold(int t) {
  if( t <= 0 ) return;
  if( thresholds[t-1] != MainWin.instance.alarmSpinner.getValue() ) {
   thresholds[t-1] = MainWin.instance.alarmSpinner.getValue();
   MainWin.instance.database.execute( 9, "UPDATE prodgroup SET thres='" + MainWin.instance.alarmSpinner.getValue() + "' WHERE idx='" + groupIds[t-1] + "'" );
  }
 }

 ProductGroupPanel() {
  rebuildRows(false);
 }
 /**
  * Removes the row's three components and shifts every array down one slot: with 4 rows and r = 1,
  * rows 2 and 3 move to 1 and 2, and slot 3 keeps a copy of the old last row beyond groupCount.
  */
 private void removeGroupRow(int r) {
  this.remove( nameFields[r] );
  this.remove( changeButtons[r] );
  this.remove( deleteButtons[r] );

  this.invalidate();
  this.validate();
  this.repaint();

  System.arraycopy( nameFields, r+1, nameFields, r, (nameFields.length - r - 1) );
  System.arraycopy( changeButtons, r+1, changeButtons, r, (changeButtons.length - r - 1) );
  System.arraycopy( deleteButtons, r+1, deleteButtons, r, (deleteButtons.length - r - 1) );

  System.arraycopy( groupIds, r+1, groupIds, r, (groupIds.length - r - 1) );
  System.arraycopy( thresholds, r+1, thresholds, r, (thresholds.length - r - 1) );

  groupCount--;
 }
 void setCallback(ComboItemModel callback) {
  int i;
  this.callback = callback;
  // The no-group entry goes in first so that combo index i+1 matches row i.
  this.callback.addItem( MainWin.instance.texts.getString("pg_no_group") );
  for( i = 0; i < groupCount; i++ ) callback.addItem( nameFields[i].getText() );
 }
 private void rebuildRows(boolean del) {
  // true when rebuilding a live panel, which clears all components first; the constructor passes
  // false.
  if(del) this.removeAll();
  this.nameField.setText("");
  this.nameField.grabFocus();

  // Each element is a ProductGroup, cast in the loop below.
  DefaultListModel dm = MainWin.instance.database.query( 9, "SELECT * FROM prodgroup ORDER BY idx" );

  this.setLayout(new GridBagLayout());
  this.setBackground( Color.WHITE );

  // With no result the arrays and groupCount stay as they were, and the entry row goes at
  // groupCount+1.
  if( dm != null && dm.getSize() > 0 ) {
   groupCount = dm.getSize();

   nameFields = new JTextField[groupCount];
   changeButtons = new JButton[groupCount];
   deleteButtons = new JButton[groupCount];

   groupIds = new int[groupCount];
   thresholds = new int[groupCount];

   for( int i = 0; i < groupCount; i++ ) {
    ProductGroup pg = (ProductGroup)dm.elementAt(i);

    nameFields[i] = new JTextField( pg.name );
    this.add( nameFields[i], new GridBagConstraints(0, i, 1, 1, 0, 0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));

    changeButtons[i] = new JButton( MainWin.instance.texts.getString("change"));
    this.add( changeButtons[i], new GridBagConstraints(1, i, 1, 1, 0, 0
       ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    // Starts disabled; GroupKeyListener enables it when the user types in this row's name field.
    changeButtons[i].setEnabled(false);

    deleteButtons[i] = new JButton( MainWin.instance.texts.getString("del"));
    deleteButtons[i].setForeground(Color.red);
    this.add( deleteButtons[i], new GridBagConstraints( 2, i, 1, 1, 0, 0
       ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

    groupIds[i] = pg.idx;
    thresholds[i] = pg.thres;

    // Removing before adding keeps each listener registered once on the field.
    nameFields[i].removeFocusListener(MainWin.instance.focusHandler);
    nameFields[i].addFocusListener(MainWin.instance.focusHandler);
    nameFields[i].removeKeyListener(keyListener);
    nameFields[i].addKeyListener(keyListener);

    changeButtons[i].removeActionListener(groupListener);
    changeButtons[i].addActionListener(groupListener);

    deleteButtons[i].removeActionListener(groupListener);
    deleteButtons[i].addActionListener(groupListener);
   }
  }
  // Below the group rows: with 3 groups the entry row is grid row 4, OK is row 5, and the empty
  // label on row 6 with vertical weight 1 pushes everything to the top.
  this.add( nameField, new GridBagConstraints(0, groupCount+1, 1, 1, 1, 0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
  this.add( newGroupButton, new GridBagConstraints(1, groupCount+1, 2, 1, 0, 0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

  this.add( okButton, new GridBagConstraints(0, groupCount+2, 3, 1, 0, 0
   ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
  this.add( new JLabel(), new GridBagConstraints(0, groupCount+3, 3, 1, 0, 1
   ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
  // These components survive rebuilds, so their listeners are added only on the first build;
  // adding them again would fire each handler twice.
  if(del) {
   this.invalidate();
   this.validate();
   this.repaint();
  } else {
   nameField.addFocusListener(MainWin.instance.focusHandler);
   newGroupButton.addActionListener(groupListener);
   okButton.addActionListener(groupListener);
  }
 }
 class GroupActionListener implements ActionListener {
  public void actionPerformed(ActionEvent e) {
   Object source = e.getSource();

   if( source == okButton ) MainWin.instance.switchPanel(false, MainWin.instance.alarmGroups, true);
   else if( source == newGroupButton ) {
    // Names shorter than two characters are refused with an error box.
    if( nameField.getText().length() < 2 ) {
     JOptionPane.showMessageDialog(null, MainWin.instance.texts.getString("pg_err_unique_name"), MainWin.instance.texts.getString("error"), JOptionPane.ERROR_MESSAGE);
     return;
    }
    // single quotes are doubled so the name cannot break out of the SQL literal
    MainWin.instance.database.execute( 9, "INSERT INTO prodgroup (name) VALUES('" + nameField.getText().replace("'", "''") + "')" );
    // Needs setCallback to have run; the combo entry is appended before rows are rebuilt from the
    // database.
    callback.addItem( nameField.getText() );
    rebuildRows(true);
   } else {
    // Finds the row whose button fired; deleting shifts the arrays, so later rows are compared at
    // their new indexes.
    for(int i=0;i<groupCount;i++) {
     if( source == deleteButtons[i] ) {
      if( JOptionPane.showConfirmDialog(null, MainWin.instance.texts.getString("pg_del_group"), MainWin.instance.texts.getString("del"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
       MainWin.instance.database.execute( 9, "DELETE FROM prodgroup WHERE idx='" + groupIds[i] + "'" );
       // Items in table main (handle 1) that used the deleted group are set to -1, the same value
       // selectedGroupId reports for no group.
       MainWin.instance.database.execute( 1, "UPDATE main SET prodgroup='-1' WHERE prodgroup='" + groupIds[i] + "'" );
       removeGroupRow(i);
       // Row i is combo entry i+1, because entry 0 is the no-group item.
       callback.removeItem(i+1);
      }
     } else if( source == changeButtons[i] ) {
      MainWin.instance.database.execute( 9, "UPDATE prodgroup SET name='" + nameFields[i].getText().replace("'", "''") + "' WHERE idx='" + groupIds[i] + "'" );
      callback.setItem( nameFields[i].getText(), i+1 );
      changeButtons[i].setEnabled(false);
     }
    }
    return;
   }
  }
 }
 /**
  * Static with an explicit owner; a key release in a row's name field enables that row's change
  * button.
  */
 static class GroupKeyListener extends KeyAdapter {
  final ProductGroupPanel owner;
  GroupKeyListener(ProductGroupPanel p) {
   owner = p;
  }
  public void keyReleased(KeyEvent e) {
   Object source = e.getSource();
   for( int i = 0; i < owner.groupCount; i++ ) {
    if( source == owner.nameFields[i] ) { owner.changeButtons[i].setEnabled(true); return; }
   }
  }
 }
}
