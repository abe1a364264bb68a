/*
 * Checks an online version number in main and, when it is higher than the local constant, opens a
 * dialog that downloads an update archive, saves it in the working directory and unpacks it there.
 * The constructor runs the whole job on the calling thread. It builds and shows the log window,
 * then reads the response body under a time limit. Next it writes update.zip and calls
 * extractUpdate. extractUpdate first walks the archive once to check that it can be read, then
 * reopens it to create directories and write files, screening each path through entryTarget.
 * Progress and errors reach the text area through appendLog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class DataDownload extends JDialog {
 /**
  * Relative name, so the archive is written to and reopened from the current working directory;
  * both passes of extractUpdate open it by this name.
  */
 private final String updateFileName = "update.zip";
 private JScrollPane scrollPane = new JScrollPane();
 private JTextArea logArea = new JTextArea();
 private static ResourceBundle bundle = ResourceBundle.getBundle("texts");

 DataDownload(URL url) {
  byte [] abDown = null;

  int iLen = 0;
  int iRead = 0;

  long lastRead = System.currentTimeMillis();
  // Five minutes in milliseconds, used both as the socket read timeout and as the stall limit
  // checked in the read loop.
  long timeout = 60 * 5 * 1000;

  try {
   buildLayout();
  } catch(Exception e) {
   e.printStackTrace();
  }

  appendLog( bundle.getString("dd_down_") + "\n" );

  InputStream urlin;
  try {
   URLConnection connection = url.openConnection();
   connection.setReadTimeout( (int)timeout );
   urlin = connection.getInputStream();
   // getContentLength gives -1 when the server sends no length; that case is handled after the
   // buffer is allocated.
   iLen = connection.getContentLength();
  } catch (IOException e) {
   appendLog( e.toString() );
   setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   // buildLayout set DO_NOTHING_ON_CLOSE, so this switch is what lets the user close the log
   // showing the error.
   return;
  }
  // A negative length gives an empty array, which readAllBytes replaces below.
  abDown = new byte[Math.max( iLen, 0 )];

  try {
   // no length given: read to the end
   if( iLen < 0 ) { abDown = urlin.readAllBytes(); iLen = iRead = abDown.length; }
   // Reads in chunks until the announced length is reached or lastRead is older than the timeout;
   // a short result is reported as a failure and nothing is saved.
   while( iRead < iLen ) {
    if( System.currentTimeMillis() - lastRead >= timeout ) break;
    int iAvailable = urlin.available();
    if( iAvailable == 0 ) iAvailable = 1; // wait for the next bytes
    // Caps each request at the bytes still missing, else at 5000: with 12000 available and 3000
    // left it asks for 3000; with 20000 left it asks for 5000.
    if( iAvailable > (iLen - iRead) ) iAvailable = iLen - iRead;
	else if( iAvailable > 5000 ) iAvailable = 5000;
    // lastRead moves forward only for requests above 1000 bytes, so the one-byte waits below count
    // toward the timeout.
    if( iAvailable > 1000 ) lastRead = System.currentTimeMillis();
    iRead += urlin.read( abDown, iRead, iAvailable );
   }
   urlin.close();

   if( iRead < iLen ) {
    JOptionPane.showMessageDialog(null, bundle.getString("dd_download_failed"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
   } else {
    // Replaces any earlier update.zip in the working directory.
    DataOutputStream out = new DataOutputStream( new FileOutputStream( updateFileName ) );
    out.write( abDown );
    out.flush();
    out.close();

    try {
     // After a completed unpack extractUpdate exits the JVM, so the close-operation change at the
     // end only matters when it returns early or fails.
     extractUpdate();
    } catch(Exception e) {
     e.printStackTrace();
    }
   }
  } catch (IOException e) {
   JOptionPane.showMessageDialog(null, bundle.getString("dd_not_saved"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
  }
  // the update failed: the log may be closed
  setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
 }
 private void appendLog(String s) {
  logArea.setText( logArea.getText() + s );
 }
 private void extractUpdate() {
  ZipInputStream zin = null;
  FileOutputStream output = null;

  try {
   appendLog( bundle.getString("dd_datacheck_") );
   zin = new ZipInputStream(new BufferedInputStream(new FileInputStream( updateFileName )));

   try {
    // First pass only steps through the entries, printing a dot each time, so a corrupt archive is
    // reported before any file is written.
    while( zin.available() > 0 ) {
     appendLog(".");
     zin.getNextEntry();
    }
   } catch(Exception e) {
    appendLog( "\n" );
    appendLog( bundle.getString("dd_err_in_file") + " " + e.getLocalizedMessage() + "\n" );
    try {
     zin.close();
    } catch(Exception ez) {}
	// Returns without exiting, leaving the dialog open with the error in the log.
	return;
   }

   appendLog( "\n" );
   zin.close();

   // Reopened because the first stream was read through and closed.
   zin = new ZipInputStream(new BufferedInputStream(new FileInputStream( updateFileName )));
   while(zin.available() > 0) {
    ZipEntry zipEntry = zin.getNextEntry();
    if( zipEntry == null ) break;
    // Entries whose path resolves outside the working directory come back null and are logged and
    // skipped.
    File target = entryTarget( zipEntry.getName() );
    if( target == null ) {
     appendLog( bundle.getString("error") + ": " + zipEntry.getName() + "\n" );
     continue;
    }
    if( zipEntry.isDirectory() ) {
     File f = target;
     if( f.exists() == false ) {
      // mkdir creates a single level, so the parent must already exist or have come from an
      // earlier entry.
      f.mkdir();
      appendLog( bundle.getString("dd_creating_dir") + " " + zipEntry.getName() + "\n" );
     }
    } else {
     // A size of -1 means unknown; then readAllBytes takes the rest of this entry and the loop
     // below does nothing, since 0 is not less than -1.
     byte data[] = zipEntry.getSize() < 0 ? zin.readAllBytes() : new byte[ (int)zipEntry.getSize() ];
     int readNow = 0;
     // read may return fewer bytes than asked, so it repeats until the declared size is filled.
     while( readNow < zipEntry.getSize() ) {
      int read = (int)zin.read( data, readNow, (int)zipEntry.getSize() - readNow );
      if( read > 0 ) readNow += read;
     }
     try {
      output = new FileOutputStream( target );
      appendLog( bundle.getString("dd_save_file") + " " + zipEntry.getName() + ", " + data.length + " Bytes\n" );
      output.write( data, 0, data.length );
      output.flush();
      output.close();
     } catch(IOException ioE) {
      appendLog( bundle.getString("error") + ": " + ioE.getLocalizedMessage() + "\n" );
      try {
       output.close();
      } catch(Exception e) {}
     }
    }
   }
  } catch(IOException e) {
   appendLog( bundle.getString("error") + ": " + e.getLocalizedMessage() + "\n" );
   try {
    zin.close();
   } catch(Exception ez) {}
  }
  appendLog( bundle.getString("dd_finished") + "\n" );
  dispose();
  // Ends the program once unpacking is done; the check pass returns earlier on failure and skips
  // this.
  System.exit(0);
 }
 private File entryTarget(String name) throws IOException {
  // Both paths are canonical, resolving ".." and links before comparing; for "../x" the target is
  // the parent of base plus x, which does not start with base and yields null.
  File base = new File("").getCanonicalFile();
  File target = new File( base, name ).getCanonicalFile();
  return target.toPath().startsWith( base.toPath() ) ? target : null;
 }
 private void buildLayout() throws Exception {
  this.getContentPane().setLayout( new BorderLayout( 2, 2 ) );
  logArea.setEditable(false);
  logArea.setLineWrap(true);
  logArea.setWrapStyleWord(true);
  this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  this.getContentPane().add(scrollPane, BorderLayout.CENTER);
  this.scrollPane.getViewport().add( logArea, null );
  this.setTitle( bundle.getString("dd_update") );
  this.setResizable(false);
  Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
  // Centers a 420 by 300 window: on a 1920 by 1080 screen x = 960 - 210 = 750 and y = 540 - 150 =
  // 390.
  setBounds( (screenDim.width / 2) - (420/2), (screenDim.height / 2) - (300/2), 420, 300 );
  // The dialog is shown before it becomes modal and has no owner, so setVisible returns and the
  // constructor goes on to download while the window stays open.
  setVisible(true);
  setModal(true);
 }

 public static void main(String args[]) {
  byte [] abDown = new byte[4];
  int localver,onlineversion;

  try {
   URL url = new URL("https://updates.example/version.txt");
   DataInputStream in;
   in = new DataInputStream( url.openConnection().getInputStream() );

   // the first three bytes of the version file hold the online version number
   try {
    // The first three bytes are parsed as a decimal number: "095" gives 95, which is above the
    // local 94 and starts the download.
    in.read(abDown, 0, 3);
   } catch(EOFException e) {}
   abDown[3] = 0;

   onlineversion = Integer.parseInt( new String(abDown,0,3) );
   localver = 94;

   if( onlineversion > localver ) {
    URL updateUrl;
    try {
     updateUrl = new URL("https://updates.example/update.zip");
     // The constructor performs the whole update, so the object itself is not kept.
     new DataDownload(updateUrl);
    } catch(Exception e) {
     e.printStackTrace();
    }
   }
  } catch(Exception e) {
   e.printStackTrace();
  }
 }
}
