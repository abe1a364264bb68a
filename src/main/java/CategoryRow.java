/*
 * Shows one stock item as a white row: an icon button, a name label, a main-category button and,
 * when the item has one, a subcategory button. Every lookup goes through the shared
 * MainWin.instance: image and category name arrays are indexed by the item's fields. One inner
 * listener handles all three buttons and beeps on each click. The icon button opens the product,
 * and the category buttons switch to the search panel with the category combos preset to this
 * item's values.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CategoryRow extends JPanel
{
  private JButton iconButton = new JButton();
  private JButton categoryButton = new JButton();
  private JButton subCategoryButton = new JButton();
  private JPanel leftPanel = new JPanel();
  private RowListener listener = new RowListener();
  /**
   * Item shown by this row; its image, category and subcategory fields are used directly as array
   * indexes, so they must be in range for MainWin's arrays.
   */
  private StockItem rowData;

  public CategoryRow(StockItem data)
  {
    rowData = data;
    setBackground(Color.white);
    setLayout(new BorderLayout());
    add(leftPanel, BorderLayout.WEST);
    leftPanel.setBackground(Color.white);
    leftPanel.setLayout(new GridBagLayout());
    // Negative insets shrink the button's margin so the icon fills the button edge to edge.
    iconButton.setMargin(new Insets(-1, -1, -1, -1));
    iconButton.setIcon(MainWin.instance.productImages[data.image]);
    iconButton.addActionListener(listener);
    // The icon spans two grid rows in column 0. The name takes row 0 across columns 1 and 2, and
    // the category buttons share row 1 in columns 1 and 2.
    leftPanel.add(iconButton, new GridBagConstraints(0, 0, 1, 2, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(1, 1, 1, 1), 0, 0));

    leftPanel.add(new JLabel(data.name), new GridBagConstraints(1, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(1, 1, 1, 1), 0, 0));

    categoryButton.addActionListener(listener);
    categoryButton.setText(MainWin.instance.mainCategoryNames[data.category]);
    leftPanel.add(categoryButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(1, 1, 1, 1), 0, 0));

    // A negative index means the item has no subcategory
    if (data.subcategory >= 0) {
      // The listener and button are only wired when a subcategory exists, so a row without one
      // never produces subcategory clicks.
      subCategoryButton.addActionListener(listener);
      // The subcategory index is looked up in the name table of this item's own main category.
      subCategoryButton.setText(MainWin.instance.subCategoryNames[data.category][data.subcategory]);
      leftPanel.add(subCategoryButton, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                  new Insets(1, 1, 1, 1), 0, 0));
    }
  }

  class RowListener implements ActionListener
  {
    RowListener()
    {
    }

    public void actionPerformed(ActionEvent ae) {
      Object source = ae.getSource();

      MainWin.instance.toolkit.beep();

      if (source == iconButton)
      {
        // The search panel is taken out of the product scroll area before the product click is
        // handled; -1 is passed as the first argument together with the item's id and the whole
        // record.
        MainWin.instance.productBarScroll.remove(MainWin.instance.searchPanel);
        MainWin.instance.handleProductClick(-1, rowData.productId, rowData);

      } else if (source == categoryButton)
      {
        MainWin.instance.switchPanel(false, MainWin.instance.searchPanel, true);
        // The subcategory selection is cleared before the category is chosen, so the search is
        // filtered by main category alone.
        MainWin.instance.subCategoryCombo.setSelectedIndex(-1);
        MainWin.instance.categoryCombo.selectByValue(rowData.category);

      } else if (source == subCategoryButton)
      {
        MainWin.instance.switchPanel(false, MainWin.instance.searchPanel, true);
        // Unlike the category branch, the category is selected first and the subcategory index is
        // set afterwards.
        MainWin.instance.categoryCombo.selectByValue(rowData.category);
        MainWin.instance.subCategoryCombo.setSelectedIndex(rowData.subcategory);
      }
    }
  }
}
