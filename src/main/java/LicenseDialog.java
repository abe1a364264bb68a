/*
 * Shows the license text from a bundled resource in a modal dialog with accept and reject buttons;
 * rejecting ends the program and accepting only closes the dialog. The constructor hands all work
 * to buildLayout. It lays out the window, loads the text and starts a 300 ms timer that keeps
 * pulling the window to the front. It then shows the dialog, which blocks the caller until a
 * button closes it. One listener serves the timer and both buttons, telling them apart by event
 * source. If the text cannot be read, a message replaces it and accept is disabled, so reject is
 * the only way out.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

class LicenseDialog extends JDialog {
 private JScrollPane scrollPane = new JScrollPane();
 private JTextArea licenseText = new JTextArea();
 private JPanel buttonPanel = new JPanel();
 /**
  * Labels come from MainWin.instance, which must exist before this dialog is created.
  */
 private JButton acceptButton = new JButton( MainWin.instance.texts.getString("lic_accept") );
 private JButton rejectButton = new JButton( MainWin.instance.texts.getString("lic_reject") );
 private Timer refreshTimer;
 private ResourceLoader resourceLoader = new ResourceLoader();
 private LicenseActionListener actionListener = new LicenseActionListener();

 class LicenseActionListener implements ActionListener {
  public void actionPerformed(ActionEvent e) {
   Object source = e.getSource();

   if( source == refreshTimer ) bringToFront();
   else if( source == acceptButton ) close(true);
   else if( source == rejectButton ) close(false);
  }
 }
 LicenseDialog(JFrame Wtitle) {
  // Modal owner dialog, so the setVisible call at the end of buildLayout blocks until close
  // disposes it.
  super(Wtitle, true);
  try {
   buildLayout();
  } catch(Exception e) {}
 }
 private void loadLicense() {
  char [] array = (char [])null;
  try {
   BufferedInputStream in = new BufferedInputStream( resourceLoader.getResource("LICENSE.txt").openStream() );
   InputStreamReader input = new InputStreamReader(in);
   // The char buffer is sized from the bytes available on the buffered stream and filled by a
   // single read.
   int iAvail = in.available();
   array = new char[iAvail];
   input.read( array, 0, iAvail );
   in.close();
   input.close();
   licenseText.setText( new String(array) );
  } catch(Exception e) {
   licenseText.setText( MainWin.instance.texts.getString("lic_fnf") );
   acceptButton.setEnabled(false);
  }
 }
 private void buildLayout() throws Exception {
  licenseText.setEditable(false);
  licenseText.setLineWrap(true);
  licenseText.setWrapStyleWord(true);
  scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
  buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 5, 5 ) );
  rejectButton.setForeground(Color.red);
  this.getContentPane().setLayout( new BorderLayout( 5, 5 ) );
  // Ignores the window close button, so only the two buttons end the dialog.
  this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  this.getContentPane().add(scrollPane, BorderLayout.CENTER);
  this.scrollPane.getViewport().add(licenseText);
  this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
  buttonPanel.add(rejectButton);
  buttonPanel.add(acceptButton);
  acceptButton.addActionListener(actionListener);
  rejectButton.addActionListener(actionListener);
  Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
  // Left edge at a quarter of the screen width, 550 wide, height the screen minus 45: a 1920 by
  // 1080 screen gives x 480 and height 1035.
  setBounds( (screenDim.width / 2) - (screenDim.width / 4), 10, 550, screenDim.height - 45 );
  loadLicense();
  // Started before setVisible, because that call blocks while the modal dialog is open.
  refreshTimer = new Timer(300, actionListener);
  refreshTimer.start();
  setVisible(true);
 }
 private void bringToFront() {
  this.toFront();
 }
 private void close(boolean clsok) {
  acceptButton.removeActionListener(actionListener);
  rejectButton.removeActionListener(actionListener);
  this.removeAll();
  this.dispose();
  // Accepting returns control to the code that opened the dialog; rejecting exits with status 0.
  if( clsok == false ) System.exit(0);
 }
}
