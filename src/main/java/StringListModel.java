/*
 * Holds a Vector of list items for a Swing list and fires the matching ListDataListener events
 * after each change.
 */
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;

class StringListModel extends AbstractListModel implements Serializable {
	  private Vector items = new Vector();

	  void setItems(String[] items) {
	    setItemsCount(items, items.length);
	  }

	  /**
	   * Copies the first len strings and fires events for the size difference. For example, going
	   * from 5 to 3 items fires removal of indexes 3 to 4, and going from 3 to 5 fires addition of
	   * 3 to 4. A final contentsChanged with -1 bounds always follows.
	   */
	  void setItemsCount(String[] items, int len) {
	    Vector v = new Vector(len);
	    for(int i = 0; i < len; i++) {
	      v.addElement(items[i]);
	    }
	    int prevLen = this.items.size();
	    this.items = v;
	    if(prevLen > len) {
	      fireIntervalRemoved(this, len, prevLen-1);
	    } else if(prevLen < len) {
	      fireIntervalAdded(this, prevLen, len-1);
	    }
	    fireContentsChanged(this, -1, -1);	    
	  }

	  public int getSize() { return items.size(); }

	  public Object getElementAt(int index) { return items.elementAt(index); }

	  int getItemCount() { return items.size(); }

	  public Enumeration elements() { return items.elements(); }

	  public boolean contains(Object item) { return items.contains(item); }

	  Object getItem(int index) { return items.elementAt(index); }

	  void setItem(Object item, int index) {
	    items.setElementAt(item, index);
	    fireContentsChanged(this, index, index);
	  }

	  void removeItem(int index) {
	    items.removeElementAt(index);
	    fireIntervalRemoved(this, index, index);
	  }

	  void insertItem(Object item, int index) {
	    items.insertElementAt(item, index);
	    fireIntervalAdded(this, index, index);
	  }

	  public void addItem(Object item) {      
	    int index = items.size();
	    items.addElement(item);
	    fireIntervalAdded(this, index, index);
	  }

	  boolean removeObject(Object item) {
	    // The index is taken before removal because indexOf can no longer find the item
	    // afterwards; an absent item fires no event.
	    int index = items.indexOf(item);
	    boolean removed = items.removeElement(item);
	    if(index >= 0) {
	      fireIntervalRemoved(this, index, index);
	    }
	    return removed;
	  }

	  void clearItems() {
	    // The last index is computed before clearing, so an empty model fires no event.
	    int len = items.size()-1; 
	    items.removeAllElements();
	    if(len >= 0) {
	      fireIntervalRemoved(this, 0, len);
	    }
	  }
	}
