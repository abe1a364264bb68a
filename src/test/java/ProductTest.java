/*
 * Walks through the product jobs on one shared logged-in window: listing by main and subcategory,
 * creating, editing and deleting, choosing an icon, moving, and managing product groups. Tests run
 * in name order and build on each other. Rows inserted in a are edited in c, and Kiwi from a gets
 * its icon in d, is moved in e and joins a group in f. Where the stored value is the point,
 * results are read back from the database rather than from the screen.
 */
import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3 browse by category, J4 product form, J5 icon, J6 move, J12 product groups. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProductTest {
	static MainWin win;

	@BeforeClass
	public static void start() throws Exception {
		win = Ui.loggedIn();
	}

	/**
	 * Opens the row with the given label and waits for the product form; product rows are labelled
	 * with the name followed by a colon.
	 */
	static void openRow(String label) throws Exception {
		Ui.clickRow(label);
		Ui.waitFor("product form", ((JComponent) Ui.get("productFormPanel"))::isShowing);
	}

	@Test
	public void a_j3_categoryAndSubcategoryListTheirProducts() throws Exception {
		// Birne and Kiwi belong to main category 0, with Kiwi in its subcategory 1; Brot sits in
		// category 2, so it never shows under 0.
		Ui.sql("INSERT INTO main (name, bestand, cat1, cat2) VALUES ('Birne', 1, 0, 0), ('Kiwi', 2, 0, 1), ('Brot', 3, 2, 0)");
		Ui.onEdt(() -> win.categoryCombo.selectByValue(0));
		assertEquals(Arrays.asList(Ui.text("dp_new_entry_"), "Birne:", "Kiwi:"), Ui.rows());
		Ui.onEdt(() -> win.subCategoryCombo.setSelectedIndex(1));
		assertEquals(Arrays.asList(Ui.text("dp_new_entry_"), "Kiwi:"), Ui.rows());
		// The last subcategory position lists every product of the main category, so Birne and
		// Kiwi come back.
		int all = win.subCategoryNames[0].length - 1;
		Ui.onEdt(() -> win.subCategoryCombo.setSelectedIndex(all));
		assertEquals(Arrays.asList(Ui.text("dp_new_entry_"), "Birne:", "Kiwi:"), Ui.rows());
		Ui.onEdt(() -> win.categoryCombo.selectByValue(win.mainCategoryNames.length - 1));
		assertEquals(3, Ui.rows().size());
	}

	@Test
	public void b_j4_newProductIsStoredAndEmptyNameRefused() throws Exception {
		Ui.onEdt(() -> win.categoryCombo.selectByValue(0));
		openRow(Ui.text("dp_new_entry_"));
		Ui.click(Ui.get("okProductButton"));
		// OK with an empty name is refused with the no-name error and stores nothing.
		assertEquals(Ui.text("err_no_prod_name"), Ui.answer(0));
		Ui.onEdt(() -> ((JTextField) Ui.get("nameField")).setText("Mango"));
		// Two stock increments, one threshold increment and both check boxes give the stored row
		// 2,1,0,3: bestand 2, thres 1, the current category 0, and notinlist 3 for the two boxes
		// together.
		for (String b : new String[] { "stockPlusButton", "stockPlusButton", "alarmPlusButton", "notInListBox", "favoriteBox" })
			Ui.onEdt(((AbstractButton) Ui.get(b))::doClick);
		Ui.click(Ui.get("okProductButton"));
		Ui.waitSql("SELECT CONCAT_WS(',', bestand, thres, cat1, notinlist) FROM main WHERE name='Mango'", "2,1,0,3");
	}

	@Test
	public void c_j4_editCancelAndDelete() throws Exception {
		openRow("Birne:");
		Ui.onEdt(() -> ((JTextField) Ui.get("nameField")).setText("Nashi"));
		// Cancel discards the typed name, so Birne is still stored exactly once.
		Ui.click(Ui.get("cancelProductButton"));
		Ui.idle();
		assertEquals("1", Ui.sql("SELECT COUNT(*) FROM main WHERE name='Birne'").get(0));
		openRow("Birne:");
		Ui.onEdt(() -> ((JTextField) Ui.get("nameField")).setText("Nashi"));
		Ui.onEdt(() -> ((ui.field.DoubleField) Ui.get("priceSpinner")).setValue(1.5));
		Ui.click(Ui.get("okProductButton"));
		// The price 1.5 is stored as mEuro 1500, in thousandths.
		Ui.waitSql("SELECT mEuro FROM main WHERE name='Nashi'", "1500");
		String id = Ui.sql("SELECT idx FROM main WHERE name='Nashi'").get(0);
		// EAN and best-before rows are added directly, so that deleting the product can be seen to
		// remove its rows in both tables as well.
		Ui.sql("INSERT INTO ean (ean, kkidx) VALUES ('40000001', " + id + ")");
		Ui.sql("INSERT INTO bestbefore (bb, kkidx) VALUES (1, " + id + ")");
		Ui.onEdt(() -> win.categoryCombo.selectByValue(0));
		openRow("Nashi:");
		Ui.click(Ui.get("deleteProductButton"));
		Ui.answer(0);
		Ui.waitSql("SELECT COUNT(*) FROM main WHERE idx=" + id, "0");
		Ui.waitSql("SELECT COUNT(*) FROM ean WHERE kkidx=" + id, "0");
		Ui.waitSql("SELECT COUNT(*) FROM bestbefore WHERE kkidx=" + id, "0");
	}

	@Test
	public void d_j5_chosenIconIsShownAndStored() throws Exception {
		openRow("Kiwi:");
		Ui.click(Ui.get("productImageButton"));
		IconPickerDialog picker = Ui.waitWindow(IconPickerDialog.class);
		// The picker's buttons carry their image index as action command; choosing 4 must show
		// productImages[4] and store image 4.
		Ui.click(Ui.all(picker, JButton.class, b -> "4".equals(b.getActionCommand())).get(0));
		Ui.waitFor("icon shown", () -> ((JButton) Ui.get("productImageButton")).getIcon() == win.productImages[4]);
		Ui.click(Ui.get("okProductButton"));
		Ui.waitSql("SELECT image FROM main WHERE name='Kiwi'", "4");
	}

	@Test
	public void e_j6_moveStoresMainAndSubcategory() throws Exception {
		openRow("Kiwi:");
		Ui.click(Ui.get("moveProductButton"));
		Ui.waitFor("category panel", win.categoryEditPanel::isShowing);
		// Main category 2 and subcategory position 1 are expected back as cat1 2 and cat2 1.
		Ui.onEdt(() -> win.subCategorySelect.selectByValue(2));
		Ui.onEdt(() -> ((JComboBox) Ui.get("subCategoryMoveCombo")).setSelectedIndex(1));
		Ui.click(Ui.get("moveButton"));
		Ui.waitSql("SELECT CONCAT(cat1, '/', cat2) FROM main WHERE name='Kiwi'", "2/1");
	}

	@Test
	public void f_j12_groupsAreCreatedRenamedAndDeleted() throws Exception {
		Ui.click(Ui.get("groupsButton"));
		Ui.waitFor("groups panel", win.alarmGroups::isShowing);
		JTextField name = Ui.get(win.alarmGroups, "nameField");
		Ui.onEdt(() -> name.setText("O"));
		Ui.click(Ui.get(win.alarmGroups, "newGroupButton"));
		// The one-letter name "O" is refused with the unique-name message.
		assertEquals(Ui.text("pg_err_unique_name"), Ui.answer(0));
		Ui.onEdt(() -> name.setText("Obstsorten"));
		Ui.click(Ui.get(win.alarmGroups, "newGroupButton"));
		Ui.waitSql("SELECT name FROM prodgroup", "Obstsorten");
		// The new group joins the product form's group combo, raising it from one entry to two.
		Ui.waitFor("group in the product form", () -> win.productGroupCombo.getItemCount() == 2);
		Ui.idle();
		String id = Ui.sql("SELECT idx FROM prodgroup").get(0);
		// Kiwi is tied to the group by SQL, so deleting the group can be seen to reset its
		// prodgroup to -1.
		Ui.sql("UPDATE main SET prodgroup=" + id + " WHERE name='Kiwi'");
		JTextField row = ((JTextField[]) Ui.get(win.alarmGroups, "nameFields"))[0];
		Ui.onEdt(() -> {
			row.setText("Fruechte");
			// The key-release event plays the part of typing, since setText alone fires no key
			// listener.
			row.dispatchEvent(new KeyEvent(row, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
		});
		Ui.click(((JButton[]) Ui.get(win.alarmGroups, "changeButtons"))[0]);
		Ui.waitSql("SELECT name FROM prodgroup", "Fruechte");
		assertEquals("Fruechte", win.productGroupCombo.getItemAt(1));
		Ui.click(((JButton[]) Ui.get(win.alarmGroups, "deleteButtons"))[0]);
		Ui.answer(0);
		Ui.waitSql("SELECT COUNT(*) FROM prodgroup", "0");
		Ui.waitSql("SELECT prodgroup FROM main WHERE name='Kiwi'", "-1");
		// The combo loses the deleted group and is back to one entry.
		assertEquals(1, win.productGroupCombo.getItemCount());
	}
}
