/*
 * Adds one selected-item slot to StringListModel so it can back a combo box; setting it fires a
 * contents-changed event with indexes -1, -1.
 */
import java.io.Serializable;

import javax.swing.ComboBoxModel;

class ComboItemModel extends StringListModel implements Serializable, ComboBoxModel {
	 private Object selectedItem;

     public void setSelectedItem(Object anItem) {
 	 	selectedItem = anItem;
 	 	fireContentsChanged(this, -1, -1);
     }	

     public Object getSelectedItem()
     {
         return(selectedItem);
     }	
}
