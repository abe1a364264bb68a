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
	private int itemId;
	private int index = -1;
	private JButton button;

	public ItemPanel(Color color) {
		buildRow(MainWin.instance.texts.getString("dp_new_entry_"), -2, 0, color);
		button.setIcon(MainWin.instance.clockIcon);
	}

	public ItemPanel(int productId, int lineIndex, String name, int quantity,
			int type, int seasonProduct, Color color) {
		itemId = productId;
		index = lineIndex;
		button = new JButton();

		buildRow(name, quantity, seasonProduct, color);

		// set the type icon
		if (MainWin.instance.productImages[type] != null)
			button.setIcon(MainWin.instance.productImages[type]);
		else
			button.setPreferredSize((new Dimension(50, 50)));
		// build the quantity label
		JComponent quantityLabel;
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

	private void buildRow(String name, int quantity, int seasonProduct,
			Color color) {
		button = new JButton();
		button.setMargin(new Insets(-1, -1, -1, -1));
		this.setLayout(new GridBagLayout());
		String labelText = name;
		JLabel label;
		if (quantity == -2)
			label = new JLabel(labelText);
		else
			label = new JLabel(labelText + ":");
		label.setHorizontalAlignment(SwingConstants.LEFT);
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
		this.add(button, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1,
						1, 1, 1), 0, 0));
		this.add(label, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						1, 1, 1, 1), 0, 0));
		if (seasonProduct > 0) {
			JButton seasonButton = new JButton();
			this.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			seasonButton.setBorder(null);
			seasonButton.setEnabled(false);
			seasonButton.setIcon(MainWin.instance.logoIcon);
			seasonButton.setDisabledIcon(MainWin.instance.logoIcon);
			if (color == null)
				seasonButton.setBackground(Color.WHITE);
			else
				seasonButton.setBackground(color);
			this.add(seasonButton, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(1, 1, 1, 1), 0, 0));
		}
	}

	class ClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			MainWin.instance.toolkit.beep();
			MainWin.instance.handleProductClick(itemId, index, null);
		}

	}
}
