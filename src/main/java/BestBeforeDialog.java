/*
 * Builds a modal dialog that lists best-before entries, one row per Slot in the given list model,
 * each with a product name, a dd.MM.yy date and a red removal button. The product name and id come
 * from querying the main table by the slot's productId. In MODE_REMOVE the rows are padded up to
 * the expected count with placeholder rows for one given product. All buttons share one listener:
 * a removal click disables that button, can decrement stock in main, and deletes the bestbefore
 * row for real slots. The done button, or any removal click when closeAfter is set, disposes the
 * dialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class BestBeforeDialog extends JDialog {

	private JPanel listPanel = new JPanel();
	private JScrollPane scrollPane = new JScrollPane();
	private JPanel buttonPanel;
	private JButton doneButton = new JButton();
	/**
	 * Parallel to itemIds: index n is the button and product id of grid row n, covering real slots
	 * first and then padding rows.
	 */
	private JButton[] removeButtons;
	private int[] itemIds;
	private int expectedCount;
	private DefaultListModel items;
	/**
	 * When true, each removal click also subtracts one from bestand in main for that row's
	 * product.
	 */
	private boolean updateStock = false;
	/**
	 * When true, no done button is shown and the first removal click closes the dialog.
	 */
	private boolean closeAfter = false;
	private RemoveListener rl = new RemoveListener();
	private int mode;
	
	static final int MODE_IN = 1;
	static final int MODE_REMOVE = 2;
	
	/**
	 * sExpected is the name shown on padding rows and nExpectedId is the product id they
	 * decrement; list holds Slot objects.
	 */
	public BestBeforeDialog(DefaultListModel list, int expected, int nMode, boolean updStock, boolean bCloseAfter, String sExpected, int nExpectedId) {
		DefaultListModel productQueryResult = null;

		items = list;
		expectedCount = expected;
		mode = nMode;
		updateStock = updStock;
		closeAfter = bCloseAfter;
		
		// The window's close button does nothing, so the dialog ends only through done or a
		// closeAfter removal.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		if (nMode == MODE_IN){
			doneButton.setText(MainWin.instance.texts.getString("ok"));
			removeButtons = new JButton[list.size()];
			itemIds = new int[list.size()];
		} else {
			doneButton.setText(MainWin.instance.texts.getString("done"));
			// Sized to the larger count so padding rows fit, e.g. 2 slots with 5 expected gives 5
			// entries.
			removeButtons = new JButton[Math.max(list.size(), expectedCount)];
			itemIds = new int[Math.max(list.size(), expectedCount)];
		}
		listPanel.setLayout(new GridBagLayout());
		int nLine;

		for (nLine = 0; nLine < list.size(); nLine++){
			// In MODE_IN each slot's product is queried; otherwise only the first slot's result is
			// fetched and reused, so every row shows that product's name and id.
			if (nMode == MODE_IN || nLine == 0)
				productQueryResult = MainWin.instance.database.query(1, "SELECT * FROM main WHERE idx=" + ((Slot)list.getElementAt(nLine)).productId);
			// On a null or empty result no row is added, and that row's button and id entries stay
			// unset.
			if (productQueryResult != null && productQueryResult.size() > 0){
				Calendar cal = Calendar.getInstance();
				JComponent oLabel = new JLabel("- " + ((StockItem)productQueryResult.getElementAt(0)).name);
				JLabel oDateLabel = new JLabel();
				DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
				removeButtons[nLine] = new JButton(MainWin.instance.texts.getString("bbrem_now"));
				removeButtons[nLine].setForeground(Color.red);
				itemIds[nLine] = ((StockItem)productQueryResult.getElementAt(0)).productId;
				// bestBefore holds seconds; the long cast comes before multiplying by 1000, so
				// e.g. 2,000,000,000 s becomes milliseconds without int overflow.
				cal.setTimeInMillis((long)((Slot)list.getElementAt(nLine)).bestBefore * 1000);
				oDateLabel.setText(dateFormat.format(cal.getTime()));
				oDateLabel.setFont(new Font("monospaced", Font.PLAIN, 17));					
				oLabel.setBackground(Color.white);
				// Columns: 0 name, 1 date, 3 button; column 2 is kept for the filler.
				listPanel.add(oLabel,
						new GridBagConstraints(0, nLine, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(1, 4, 1, 4), 0, 0));
				listPanel.add(oDateLabel,
						new GridBagConstraints(1, nLine, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(1, 4, 1, 4), 0, 0));
				removeButtons[nLine].addActionListener(rl);
				listPanel.add(removeButtons[nLine],
						new GridBagConstraints(3, nLine, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
								new Insets(1, 4, 1, 1), 0, 0));
			}
		}
		if (nMode == MODE_REMOVE){
			if (list.size() < expectedCount){
				// Padding rows run from list.size() up to expectedCount, e.g. indexes 2, 3 and 4
				// for 2 slots and 5 expected; each uses the dashed date and nExpectedId.
				for (nLine = list.size(); nLine < expectedCount; nLine++){
					JComponent oLabel = new JLabel("--.--.--");
					JLabel oDateLabel = new JLabel("- " + sExpected);
					oLabel.setFont(new Font("monospaced", Font.PLAIN, 17));					
					removeButtons[nLine] = new JButton(MainWin.instance.texts.getString("bbrem_now"));
					removeButtons[nLine].setForeground(Color.red);
					itemIds[nLine] = nExpectedId;
					listPanel.add(oDateLabel,
							new GridBagConstraints(0, nLine, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE,
									new Insets(1, 4, 1, 4), 0, 0));
					listPanel.add(oLabel,
							new GridBagConstraints(1, nLine, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE,
									new Insets(1, 4, 1, 4), 0, 0));
					removeButtons[nLine].addActionListener(rl);
					listPanel.add(removeButtons[nLine],
							new GridBagConstraints(3, nLine, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
									new Insets(1, 4, 1, 1), 0, 0));
				}
			}
		}
		// nLine now sits one past the last row; this filler's weights of 1.0 take up the spare
		// space and keep the rows packed at the top left.
		JLabel fill = new JLabel();
		listPanel.add(fill,
				new GridBagConstraints(2, nLine, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(1, 1, 1, 1), 0, 0));
		
		this.getContentPane().setLayout(new BorderLayout(5, 5));
		// Modal, so a caller's setVisible(true) blocks until dispose.
		setModal(true);
		if (nMode == MODE_IN){
			this.getContentPane().add(new JLabel(MainWin.instance.texts.getString("bbin_days1") + " " + expected + " " + MainWin.instance.texts.getString("bbin_days2") + ":"), BorderLayout.NORTH);			
		} else {
			this.getContentPane().add(new JLabel(MainWin.instance.texts.getString("bbchoose_removed") + ":"), BorderLayout.NORTH);
		}
		// Widens both scrollbars to 35 px.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(35, scrollPane.getVerticalScrollBar().getPreferredSize().height));
		scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(scrollPane.getHorizontalScrollBar().getPreferredSize().width, 35));		
		scrollPane.getViewport().add(listPanel, null);

		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);		
		
		listPanel.setBackground(Color.white);

		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		if (!closeAfter){
			buttonPanel = new JPanel();
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
			buttonPanel.add(doneButton);
			doneButton.addActionListener(rl);
		}
		pack();
		int x = MainWin.instance.getX();
		int y = MainWin.instance.getY();
		
		int nWidth = MainWin.instance.getSize().width;
		int nHeight = MainWin.instance.getSize().height;
		// Centres horizontally on the main window using the packed width; the height is fixed at
		// 480 and centred the same way, clamped at 0.
		x += (nWidth - this.getSize().width)/2;
		y += (nHeight - 480)/2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		
		setBounds(x, y, this.getSize().width, 480);
	}

	class RemoveListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			Object oSender = e.getSource();
			// Beeps only when clickMode is 0.
			if (MainWin.instance.clickMode == 0)
				MainWin.instance.toolkit.beep();
			if (oSender == doneButton){
				dispose();
			} else {
				// Real slot rows: besides the optional stock decrement, the matching bestbefore
				// row is deleted by the slot's idx.
				for(int nLine = 0; nLine < items.size(); nLine++){
					if (oSender == removeButtons[nLine]){
						removeButtons[nLine].setEnabled(false);
						removeButtons[nLine].setText(MainWin.instance.texts.getString("bbremoved"));
						removeButtons[nLine].setForeground(Color.black);
						if (updateStock)
							MainWin.instance.database.execute(1, "UPDATE main SET bestand=bestand-1 WHERE idx=" + itemIds[nLine]);
						MainWin.instance.database.execute(8, "DELETE FROM bestbefore WHERE idx=" + ((Slot)items.getElementAt(nLine)).idx);
					}
				}
				// Padding rows have no Slot, so a click there only disables the button and can
				// decrement stock.
				if (mode == MODE_REMOVE && expectedCount > items.size()){
					for(int nLine = items.size(); nLine < expectedCount; nLine++){
						if (oSender == removeButtons[nLine]){
							removeButtons[nLine].setEnabled(false);
							removeButtons[nLine].setText(MainWin.instance.texts.getString("bbremoved"));
							removeButtons[nLine].setForeground(Color.black);
							if (updateStock)
								MainWin.instance.database.execute(1, "UPDATE main SET bestand=bestand-1 WHERE idx=" + itemIds[nLine]);
						}
					}
				}
				if (closeAfter)
					dispose();
			}
		}
	}

}
