/*
 * Builds one product tile for the main window grid: a button, the name label, a quantity label
 * and, when bestBeforeAverage is positive, a disabled clock button showing the logo icon. Clicking
 * the button beeps and passes row and productId to MainWin.handleProductClick. The Color-only
 * constructor builds a new-entry tile with the clock icon, productId -1 and row 0.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ItemPanel extends JPanel {
	private ClickListener clickListener = new ClickListener();
	private int row;
	private int productId = -1;
	private JButton button;

	public ItemPanel(Color color) {
		// Quantity -2 marks the new-entry tile, so its label has no trailing colon and no quantity
		// label is added.
		buildRow(MainWin.instance.texts.getString("dp_new_entry_"), -2, 0, color);
		button.setIcon(MainWin.instance.clockIcon);
	}

	public ItemPanel(int row, int productId, String name, int quantity,
			int type, int bestBeforeAverage, Color color) {
		this.row = row;
		this.productId = productId;
		button = new JButton();

		// buildRow creates the button used below, replacing the one made just above.
		buildRow(name, quantity, bestBeforeAverage, color);

		// set the type icon
		if (MainWin.instance.productImages[type] != null)
			button.setIcon(MainWin.instance.productImages[type]);
		else
			button.setPreferredSize((new Dimension(50, 50)));
		// build the quantity label
		JComponent quantityLabel;
		// A negative quantity is shown as a light grey 0.
		if (quantity >= 0)
			quantityLabel = new JLabel(Integer.toString(quantity));
		else {
			quantityLabel = new JLabel("0");
			quantityLabel.setForeground(Color.lightGray);
		}
		quantityLabel.setFont(new Font("monospaced", Font.BOLD, 19));
		this.add(quantityLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
	}

	private void buildRow(String name, int quantity, int bestBeforeAverage,
			Color color) {
		button = new JButton();
		// Negative insets let the icon fill the button.
		button.setMargin(new Insets(-1, -1, -1, -1));
		this.setLayout(new GridBagLayout());
		String labelText = name;
		JLabel label;
		if (quantity == -2)
			label = new JLabel(labelText);
		else
			label = new JLabel(labelText + ":");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		// Layout mode 0 fixes the label width from the window width less the category panel,
		// divided by the column count: 1024 and 200 with 3 columns gives 824/3 - 70 = 204.
		if (MainWin.instance.layoutMode == 0) {
			int preferredWidth;
			if (MainWin.instance.productGridLayout.getColumns() == 3) {
				preferredWidth = (MainWin.instance.getSize().width - MainWin.instance.categoryPanel
						.getSize().width)
						/ 3 - 70;
			} else {
				preferredWidth = (MainWin.instance.getSize().width - MainWin.instance.categoryPanel
						.getSize().width)
						/ 2 - 77;
			}
			label.setPreferredSize(new Dimension(preferredWidth, 20));
		}
		button.addActionListener(clickListener);
		if (color == null)
			this.setBackground(Color.WHITE);
		else
			this.setBackground(color);
		// The button spans rows 0 and 1 in column 0, the label sits at row 0, and the quantity and
		// clock go in row 1.
		this.add(button, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1,
						1, 1, 1), 0, 0));
		this.add(label, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						1, 1, 1, 1), 0, 0));
		if (bestBeforeAverage > 0) {
			JButton clockButton = new JButton();
			this.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			clockButton.setBorder(null);
			clockButton.setEnabled(false);
			clockButton.setIcon(MainWin.instance.logoIcon);
			clockButton.setDisabledIcon(MainWin.instance.logoIcon);
			if (color == null)
				clockButton.setBackground(Color.WHITE);
			else
				clockButton.setBackground(color);
			this.add(clockButton, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(1, 1, 1, 1), 0, 0));
		}
	}

	class ClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Always beeps, whatever clickMode is.
			MainWin.instance.toolkit.beep();
			MainWin.instance.handleProductClick(row, productId, null);
		}

	}
}
