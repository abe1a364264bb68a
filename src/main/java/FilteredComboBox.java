/*
 * Combo box whose entries carry an integer value: fillItems adds only labels whose bit in
 * hiddenMask is clear, and getSelectedIndex returns the chosen entry's value, not its position.
 */
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class FilteredComboBox extends JComboBox {

	class IndexedItem {
		String label;
		int value;

		IndexedItem(String label, int value) {
			this.label = label;
			this.value = value;
		}

		public String toString() {
			return label;
		}
	}

	private DefaultComboBoxModel model = new DefaultComboBoxModel();
	private int hiddenMask = 0;

	FilteredComboBox() {
		super();
		setModel(model);
	}

	void setHiddenMask(int mask) {
		hiddenMask = mask;
	}

	void fillItems(String[] labels, int initialValue) {
		int mask = 1;
		// At least one action listener must be registered before this call; it is detached so that
		// adding items does not fire it.
		ActionListener l = getActionListeners()[0];
		removeActionListener(l);
		// initialValue acts as the label count: mask 0b010 with count 3 adds labels 0 and 2,
		// keeping values 0 and 2.
		for (int i = 0; i < initialValue; i++) {
			if ((hiddenMask & mask) == 0) {
				model.addElement(new IndexedItem(labels[i], i));
			}
			mask <<= 1;
		}
		addActionListener(l);
	}

	public void selectByValue(int value) {
		// A negative value goes straight to the position-based setter, so -1 clears the selection.
		if (value < 0)
			super.setSelectedIndex(value);
		else {
			for (int i = 0; i < model.getSize(); i++) {
				if (((IndexedItem)model.getElementAt(i)).value == value){
					super.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	public int getSelectedIndex() {
		int nPos = super.getSelectedIndex();
		if (model != null && nPos >= 0) {
			IndexedItem ii = (IndexedItem) model.getElementAt(nPos);
			if (ii == null)
				return -1;
			return ii.value;
		}
		return -1;
	}
}
