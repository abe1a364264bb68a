/*
 * Tests stock counting in add mode, in remove mode, by scanning and through the best-before check,
 * on one shared window showing main category 3. Each of the three products inserted up front
 * triggers something different. Quark, with a nonzero bbavg, asks for a best-before date when
 * added and lists its dates when removed, and Sahne at stock 0 draws the zero-stock warning. Tests
 * run in name order and carry stock counts, EANs and dates forward, so each reads the current
 * stock before expecting a change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.nachocalendar.components.DatePanel;
import net.sf.nachocalendar.components.DayPanel;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J7 add mode, J8 remove mode, J9 scanning, J13 best-before check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StockTest {
	static MainWin win;

	@BeforeClass
	public static void start() throws Exception {
		win = Ui.loggedIn();
		Ui.sql("INSERT INTO main (name, bestand, thres, cat1, cat2, notinlist, bbavg) VALUES "
				+ "('Joghurt', 1, 0, 3, 0, 2, 0), ('Quark', 2, 0, 3, 0, 0, 259200), ('Sahne', 0, 0, 3, 0, 0, 0)");
		Ui.onEdt(() -> win.categoryCombo.selectByValue(3));
	}

	/**
	 * Returns the stored stock of the named product, as text.
	 */
	static String stock(String name) throws Exception {
		return Ui.sql("SELECT bestand FROM main WHERE name='" + name + "'").get(0);
	}

	/**
	 * Product rows are labelled with the name followed by a colon.
	 */
	static void clickRow(String name) {
		Ui.clickRow(name + ":");
	}

	/**
	 * Clicks a mode toggle and waits for the mode to equal expected; clicking the same toggle
	 * again returns to MODE_NONE, as b and c do.
	 */
	static void mode(String toggle, int expected) throws Exception {
		Ui.click(Ui.get(toggle));
		Ui.waitFor("mode " + expected, () -> (int) Ui.get("mode") == expected);
		Ui.idle();
	}

	static String status() {
		return ((JLabel) Ui.get("statusLabel")).getText();
	}

	/**
	 * The action event is only queued, not awaited, so callers wait for its effect themselves.
	 */
	static void scan(String code) throws Exception {
		JTextField field = Ui.get("scanField");
		Ui.onEdt(() -> field.setText(code));
		javax.swing.SwingUtilities.invokeLater(field::postActionEvent);
	}

	/** An EAN-13 with its check digit. */
	static String ean(String first12) {
		// Weights alternate 1 and 3 from the left, and the check digit brings the sum up to a
		// multiple of ten. For "400000000012": 4·1 + 1·1 + 2·3 = 11, then (10 − 1) % 10 = 9,
		// giving "4000000000129". The outer % 10 turns a sum already ending in 0 into check digit
		// 0 rather than 10.
		int sum = 0;
		for (int i = 0; i < 12; i++)
			sum += (first12.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		return first12 + (10 - sum % 10) % 10;
	}

	@Test
	public void a_j7_addModeCountsAsksForDateAndEndsWhenIdle() throws Exception {
		mode("addModeButton", MainWin.MODE_IN);
		clickRow("Joghurt");
		// Adding Joghurt raises its stock from 1 to 2.
		Ui.waitSql("SELECT bestand FROM main WHERE name='Joghurt'", "2");
		assertTrue(status(), status().startsWith("Joghurt " + Ui.text("state_added_new_num")));
		// The second quantity button adds two more of the last product added, taking it from 2 to
		// 4.
		Ui.click(((JButton[]) Ui.get("quantityButtons"))[1]);
		Ui.waitSql("SELECT bestand FROM main WHERE name='Joghurt'", "4");

		clickRow("Quark");
		JDialog calendarDialog = Ui.get("calendarDialog");
		Ui.waitFor("calendar", calendarDialog::isShowing);
		DatePanel calendar = Ui.get("calendar");
		Calendar picked = Calendar.getInstance();
		picked.setTime(calendar.getDate());
		// Picks day 20, or 21 when the calendar already shows day 20, so the click always changes
		// the date.
		int day = picked.get(Calendar.DAY_OF_MONTH) == 20 ? 21 : 20;
		picked.set(Calendar.DAY_OF_MONTH, day);
		String shown = day + "." + (picked.get(Calendar.MONTH) + 1) + "." + picked.get(Calendar.YEAR);
		// Days are matched in the unpadded d.M.yyyy form, the same form FROM_UNIXTIME gives with
		// %e.%c.%Y, so the stored date can be compared as text.
		DayPanel dayPanel = Ui.all(calendar, DayPanel.class, d -> d.isShowing() && d.isComponentEnabled()
				&& shown.equals(new SimpleDateFormat("d.M.yyyy").format(d.getDate()))).get(0);
		Ui.onEdt(() -> dayPanel.dispatchEvent(new MouseEvent(dayPanel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		Ui.waitFor("date on the ok button", () -> shown.equals(((JButton) Ui.get("okButton")).getText()));
		Ui.click(Ui.get("okButton"));
		Ui.waitSql("SELECT FROM_UNIXTIME(bb, '%e.%c.%Y') FROM bestbefore", shown);
		// Quark goes from 2 to 3 once the date is confirmed.
		Ui.waitSql("SELECT bestand FROM main WHERE name='Quark'", "3");

		java.lang.reflect.Field idle = MainWin.class.getDeclaredField("lastActivityTime");
		idle.setAccessible(true);
		// Sets the last activity eleven minutes back by reflection, so the idle check ends add
		// mode without any real waiting.
		idle.setLong(win, System.currentTimeMillis() - 11 * 60 * 1000);
		Ui.waitFor("add mode ended", () -> (int) Ui.get("mode") == MainWin.MODE_NONE && !win.addModeButton.isSelected());
	}

	@Test
	public void b_j7_deactivateEndsBestBeforeTracking() throws Exception {
		mode("addModeButton", MainWin.MODE_IN);
		// The first quantity button is disabled in a fresh add mode because nothing has been added
		// yet.
		assertFalse("no product to add more of", ((JButton[]) Ui.get("quantityButtons"))[0].isEnabled());
		clickRow("Quark");
		JDialog calendarDialog = Ui.get("calendarDialog");
		Ui.waitFor("calendar", calendarDialog::isShowing);
		Ui.click(Ui.get("deactivateButton"));
		Ui.answer(0);
		// Deactivating clears both bbavg and the stored dates.
		Ui.waitSql("SELECT bbavg FROM main WHERE name='Quark'", "0");
		Ui.waitSql("SELECT COUNT(*) FROM bestbefore", "0");
		mode("addModeButton", MainWin.MODE_NONE);
	}

	@Test
	public void c_j8_removeModeCountsDownListsDatesAndWarnsAtZero() throws Exception {
		// Quark gets stock 1 and two dates, one and two days ahead (86400 and 172800 seconds).
		Ui.sql("UPDATE main SET bbavg=259200, bestand=1 WHERE name='Quark'",
				"INSERT INTO bestbefore (bb, kkidx) SELECT UNIX_TIMESTAMP()+86400, idx FROM main WHERE name='Quark'",
				"INSERT INTO bestbefore (bb, kkidx) SELECT UNIX_TIMESTAMP()+172800, idx FROM main WHERE name='Quark'");
		Ui.onEdt(() -> win.categoryCombo.selectByValue(3));
		mode("removeModeButton", MainWin.MODE_OUT);
		String before = stock("Joghurt");
		JPanel quick = Ui.get("quickButtonPanel");
		Ui.click(Ui.button(quick, "Joghurt"));
		// The quick button of Joghurt takes one off whatever stock it had.
		Ui.waitSql("SELECT bestand FROM main WHERE name='Joghurt'", String.valueOf(Integer.parseInt(before) - 1));
		clickRow("Quark");
		BestBeforeDialog dates = Ui.waitWindow(BestBeforeDialog.class);
		Ui.click(Ui.all(dates, JButton.class, b -> b.getText().equals(Ui.text("bbrem_now"))).get(0));
		// Removing one date leaves one and takes Quark from 1 to 0.
		Ui.waitSql("SELECT COUNT(*) FROM bestbefore", "1");
		Ui.waitSql("SELECT bestand FROM main WHERE name='Quark'", "0");
		Ui.click(Ui.button(dates, Ui.text("done")));
		Ui.sql("DELETE FROM bestbefore", "UPDATE main SET bestand=2 WHERE name='Quark'");
		clickRow("Sahne");
		// Removing Sahne, already at 0, brings the zero-stock warning instead of a count.
		assertEquals(Ui.text("warn_stock_is_zero"), Ui.answer(0));
		mode("removeModeButton", MainWin.MODE_NONE);
	}

	@Test
	public void d_j9_scannedCodesOpenCountAndLookUpProducts() throws Exception {
		// A known EAN tied to Joghurt opens its product form when scanned outside any mode.
		String known = ean("400000000012");
		Ui.sql("INSERT INTO ean (ean, kkidx) SELECT '" + known + "', idx FROM main WHERE name='Joghurt'");
		scan(known);
		Ui.waitFor("product form", ((JPanel) Ui.get("productFormPanel"))::isShowing);
		assertEquals("Joghurt", ((JTextField) Ui.get("nameField")).getText());
		Ui.click(Ui.get("cancelProductButton"));
		Ui.idle();

		String before = stock("Joghurt");
		// The test expects this code to switch to add mode, after which the known EAN adds one
		// Joghurt; the other such code further down ends the mode.
		scan("9900000000011");
		Ui.waitFor("add mode", () -> (int) Ui.get("mode") == MainWin.MODE_IN);
		Ui.idle();
		scan(known);
		Ui.waitSql("SELECT bestand FROM main WHERE name='Joghurt'", String.valueOf(Integer.parseInt(before) + 1));

		scan("5449000000996");
		String offer = Ui.answer(0);
		// The offer names the product "Cola" and main category 16; once accepted, the product
		// exists with stock 1, no group, and that EAN.
		assertTrue(offer, offer.contains("\"Cola\"") && offer.contains(win.mainCategoryNames[16]));
		Ui.waitSql("SELECT CONCAT(bestand, '/', cat1, '/', cat2, '/', prodgroup) FROM main WHERE name='Cola'", "1/16/0/-1");
		Ui.waitSql("SELECT COUNT(*) FROM ean, main WHERE ean.kkidx=main.idx AND ean='5449000000996' AND name='Cola'", "1");

		String unknown = ean("400000000099");
		scan(unknown);
		Ui.answer(0);
		// For this unknown code the status asks for a product, and the next row clicked receives
		// the EAN.
		Ui.waitFor("choose a product", () -> status().equals(Ui.text("state_choose_prod_")));
		clickRow("Sahne");
		Ui.waitSql("SELECT COUNT(*) FROM ean, main WHERE ean.kkidx=main.idx AND ean='" + unknown + "' AND name='Sahne'", "1");
		scan("9900000000004");
		Ui.waitFor("no mode", () -> (int) Ui.get("mode") == MainWin.MODE_NONE);
		Ui.idle();
	}

	@Test
	public void e_j9_scanInTheProductFormAssignsReassignsAndDeletes() throws Exception {
		Ui.onEdt(() -> win.categoryCombo.selectByValue(3));
		clickRow("Quark");
		Ui.waitFor("product form", ((JPanel) Ui.get("productFormPanel"))::isShowing);
		String fresh = ean("400000000050");
		scan(fresh);
		// Scanning while a form is open assigns the code to that product.
		Ui.waitSql("SELECT COUNT(*) FROM ean, main WHERE ean.kkidx=main.idx AND ean='" + fresh + "' AND name='Quark'", "1");
		scan("5449000000996");
		Ui.answer(0);
		// A code already owned by another product moves to this one once the question is answered.
		Ui.waitSql("SELECT name FROM ean, main WHERE ean.kkidx=main.idx AND ean='5449000000996'", "Quark");
		Ui.click(Ui.get("deleteEanButton"));
		Ui.waitSql("SELECT COUNT(*) FROM ean WHERE ean='5449000000996'", "0");
		Ui.click(Ui.get("cancelProductButton"));
		Ui.idle();
	}

	@Test
	public void f_j9_checkDigitLengthAndCouponCodes() throws Exception {
		// This code ends in 2, but ean() gives 1 for its first twelve digits (sum 89), so it is a
		// read error.
		scan("4006381333932");
		Ui.waitFor("read error", () -> status().equals(Ui.text("read_error")));
		scan("1234567");
		// A seven-digit code is also a read error, and it clears the field.
		Ui.waitFor("read error", () -> status().equals(Ui.text("read_error")) && ((JTextField) Ui.get("scanField")).getText().isEmpty());
		scan(ean("980000000001"));
		assertEquals(Ui.text("coupon_code_scanned"), Ui.answer(0));
	}

	@Test
	public void g_j13_bestBeforeCheckListsDueDatesThenAllOk() throws Exception {
		// A date one day overdue with warn 0 makes the check list it.
		Ui.sql("INSERT INTO bestbefore (bb, kkidx, warn) SELECT UNIX_TIMESTAMP()-86400, idx, 0 FROM main WHERE name='Quark'");
		String before = stock("Quark");
		Ui.click(Ui.get("bestBeforeButton"));
		BestBeforeDialog due = Ui.waitWindow(BestBeforeDialog.class);
		Ui.click(Ui.all(due, JButton.class, b -> b.getText().equals(Ui.text("bbrem_now"))).get(0));
		Ui.waitSql("SELECT COUNT(*) FROM bestbefore", "0");
		assertEquals(String.valueOf(Integer.parseInt(before) - 1), stock("Quark"));
		Ui.click(Ui.button(due, Ui.text("ok")));
		// The check is over once pendingAction is back to 0; a second check then finds nothing
		// due.
		Ui.waitFor("check done", () -> (int) Ui.get("pendingAction") == 0);
		Ui.click(Ui.get("bestBeforeButton"));
		assertEquals(Ui.text("bb_all_ok_now"), Ui.answer(0));
	}
}
