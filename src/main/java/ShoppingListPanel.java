/*
 * Holds a shopping list as a read-only header above an editable body, both in 16-point monospaced
 * text, and prints the panel as one page. printShoppingList prepends a fixed line to the header
 * and wraps the panel as a Printable document. It then sends one copy to the first print service
 * that accepts that format. That service calls print, which paints the panel at 75 percent scale.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ShoppingListPanel extends JPanel implements Printable {
 private JTextArea headerArea = new JTextArea();
 private JTextArea bodyArea = new JTextArea();

 public ShoppingListPanel() {
  Font font = new Font("monospaced", Font.PLAIN, 16);

  headerArea.setFont(font);
  headerArea.setEditable(false);
  headerArea.setWrapStyleWord(true);
  headerArea.setLineWrap(true);

  bodyArea.setFont(font);
  bodyArea.setWrapStyleWord(true);
  bodyArea.setLineWrap(true);

  setLayout( new BorderLayout( 1, 1 ) );
  add( headerArea, BorderLayout.NORTH );
  add( bodyArea, BorderLayout.CENTER );
 }
 public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
  // Only page index 0 exists; the whole panel is painted onto that single page.
  if( pageIndex < 1 ) {
   Graphics2D g2 = (Graphics2D)g;
   // The origin moves to the printable area before scaling, so the margins are not scaled.
   g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
   g2.scale(0.75, 0.75);
   // Paints through this panel's own paint, drawing the header and body areas onto the printer
   // graphics.
   super.paint(g);
   return Printable.PAGE_EXISTS;
  } else {
   return Printable.NO_SUCH_PAGE;
  }
 }
 public void grabFocus() {
  // The caret goes to the end of the body text, so typing after focus appends.
  bodyArea.setSelectionStart( bodyArea.getText().length() );
  bodyArea.setSelectionEnd( bodyArea.getText().length() );
  bodyArea.grabFocus();
 }
 public JComponent getBodyComponent() {
  return bodyArea;
 }
 public void setHeaderText(String text) {
  headerArea.setText(text);
 }
 public void setBodyText(String text) {
  bodyArea.setText(text);
 }
 public String getBodyText() {
  return bodyArea.getText();
 }
 public void printShoppingList() {
  try {
   DocFlavor format = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
   SimpleDoc docRequest = new SimpleDoc(this, format, null);

   // Prepended to whatever header text is present at print time.
   headerArea.setText( "http://updates.example - Ihr automatischer Einkaufszettel:\r\n" + headerArea.getText() );

   PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
   attrs.add( new Copies(1) );
   PrintService pservices[] = PrintServiceLookup.lookupPrintServices(format, attrs);

   // With no matching print service nothing is printed and no message is shown.
   if( pservices.length > 0 ) {
    DocPrintJob job = pservices[0].createPrintJob();
    try {
     job.print(docRequest, attrs);
    } catch(PrintException pe) {
     JOptionPane.showMessageDialog(this, pe.getMessage(), MainWin.instance.texts.getString("error"), JOptionPane.ERROR_MESSAGE);
    }
   }
  } catch(Exception e) {
   e.printStackTrace();
  }
 }
}
