/*
 * Unit checks of the building blocks the job tests rest on. Each is built directly without a
 * window, except the database queue test, which needs MainWin.instance and a reachable database.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

import ui.field.DoubleField;
import ui.field.IntegerField;

/** The rules the jobs rest on: combo filtering, number fields, list model, database queues. */
public class RulesTest {

	@Test
	public void filteredComboBoxLeavesHiddenEntriesOutAndMapsPositionsToValues() {
		FilteredComboBox box = new FilteredComboBox();
		box.addActionListener(e -> {});
		box.setHiddenMask(0b101);
		// Mask 0b101 hides positions 0 and 2, and only the first four names are taken, so "a", "c"
		// and "e" are left out and the combo holds "b" and "d".
		box.fillItems(new String[] { "a", "b", "c", "d", "e" }, 4);
		assertEquals(2, box.getItemCount());
		assertEquals("b", box.getItemAt(0).toString());
		box.selectByValue(3);
		// selectByValue and getSelectedIndex work in values, not combo positions: value 3 is "d",
		// which is only the second entry shown.
		assertEquals(3, box.getSelectedIndex());
		assertEquals("d", box.getSelectedItem().toString());
		box.selectByValue(2);
		// Value 2 is hidden, so the selection stays at 3; -1 below clears it.
		assertEquals("a hidden value is not selected", 3, box.getSelectedIndex());
		box.selectByValue(-1);
		assertEquals(-1, box.getSelectedIndex());
	}

	@Test
	public void integerFieldTakesDigitsAndClampsToItsRangeWhenFocusMoves() throws Exception {
		IntegerField field = new IntegerField(0, 4, 0, 100);
		field.setValue(0);
		// Non-digits are dropped and "12" goes in ahead of the shown "0", giving 120, which stays
		// above the range until focus leaves.
		field.getDocument().insertString(0, "1a2b", null);
		assertEquals(120, field.getValue());
		field.processFocusEvent(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		// Losing focus clamps the value into 0..100: 120 becomes 100, and -7 becomes 0.
		assertEquals(100, field.getValue());
		field.setValue(-7);
		field.processFocusEvent(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals(0, field.getValue());
	}

	@Test
	public void doubleFieldTakesNumbersTruncatesAndClamps() throws Exception {
		DoubleField field = new DoubleField(0.0, 6, 0.0, 50.0, 2);
		field.setValue(1.999);
		// Two decimals are kept by cutting, not rounding, so 1.999 gives 1.99.
		assertEquals(1.99, field.getValue(), 1e-9);
		field.clear();
		for (String typed : new String[] { "1", "x", "2", ".", "5" })
			field.getDocument().insertString(field.getDocument().getLength(), typed, null);
		// The "x" is refused and the rest reads as 12.5.
		assertEquals(12.5, field.getValue(), 1e-9);
		field.setValue(75.0);
		field.processFocusEvent(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals(50.0, field.getValue(), 1e-9);
		// The no-argument field holds 50000.5 exactly.
		DoubleField wide = new DoubleField();
		wide.setValue(50000.5);
		assertEquals(50000.5, wide.getValue(), 1e-9);
	}

	@Test
	public void stringListModelReportsWhatChanged() {
		StringListModel model = new StringListModel();
		List<String> events = new ArrayList<String>();
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				events.add("+" + e.getIndex0() + "-" + e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				events.add("-" + e.getIndex0() + "-" + e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e) {
				events.add("~");
			}
		});
		// setItems with three items reports one insertion over 0–2. Cutting to one item with
		// setItemsCount reports 1–2 removed, and removing that last item reports 0–0. "b" is gone
		// after the second fill, so its removal returns false.
		model.setItems(new String[] { "a", "b", "c" });
		model.setItemsCount(new String[] { "x", "y", "z" }, 1);
		assertFalse(model.removeObject("b"));
		assertTrue(model.removeObject("x"));
		assertEquals(0, model.getSize());
		assertEquals(List.of("+0-2", "~", "-1-2", "~", "-0-0"), events);
	}

	@Test
	public void sqlWorker2QueriesWaitForQueuedStatementsAndGiveUpWhenStuck() throws Exception {
		// The status text expected at the end is read from MainWin.instance.texts, so an instance
		// must exist.
		MainWin.instance = new MainWin(false);
		Ui.sql("DELETE FROM main");
		SqlWorker2 db = new SqlWorker2();
		db.setUser(Ui.USER);
		db.setPassword(Ui.PASSWORD);
		assertTrue(db.status, db.isConnected());
		for (int i = 0; i < 20; i++)
			db.execute(1, "INSERT INTO main (name) VALUES ('q" + i + "')");
		// Twenty inserts are queued first; a count of 20 shows the query waited for all of them.
		DefaultListModel count = db.query(4, "SELECT COUNT(*) FROM main WHERE name LIKE 'q%'");
		assertEquals(20, count.get(0));
		// a table that fails while the connection works
		Ui.sql("RENAME TABLE misc TO misc_away");
		try {
			assertTrue(db.isConnected());
			// With misc renamed away the connection still works, yet the query yields null; the
			// finally block renames the table back for the other tests.
			assertNull(db.query(2, "SELECT * FROM misc"));
		} finally {
			Ui.sql("RENAME TABLE misc_away TO misc");
		}
		db.shutdown();

		SqlWorker2 stuck = new SqlWorker2();
		stuck.execute(2, "UPDATE misc SET listnotes='x'");
		// A worker with no user or password set, holding a queued statement, returns null from the
		// query and reports sql_queue_locked as its status.
		assertNull(stuck.query(2, "SELECT * FROM misc"));
		assertEquals(MainWin.instance.texts.getString("sql_queue_locked"), stuck.status);
	}
}
