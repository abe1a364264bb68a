/*
 * Drives the logged-in main window through search, the shopping list and printing, settings, info,
 * help and the on-screen keyboard. The methods run in name order and share one window and one
 * database, so each relies on what earlier ones left. The notes saved in b must appear in the PDF
 * printed in c, and the category hidden in d stays hidden for the rest. The rows inserted in start
 * are chosen so that every expected text and count follows from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ui.html.HtmlPane;

/** J10 search, J11 shopping list, J14 settings, J15 info, J16 help, J17 on-screen keyboard. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListTest {
	/**
	 * Window shared by all tests of the class, set once in start.
	 */
	static MainWin win;

	@BeforeClass
	public static void start() throws Exception {
		win = Ui.loggedIn();
		// Butter (stock 0 against threshold 1) and the group with threshold 3, whose members
		// Wasser and Saft hold one each, are the low entries; Honig, at 5 against 1, stays off the
		// list. mEuro 1990 shows as € 1,99, the same thousandths scale seen when a price of 1.5 is
		// stored as 1500. Kiwi's single EAN row gives the info count of one EAN.
		Ui.sql("INSERT INTO prodgroup (name, thres) VALUES ('Getraenke', 3)",
				"INSERT INTO main (name, bestand, thres, cat1, cat2, mEuro, prodgroup) VALUES "
						+ "('Butter', 0, 1, 3, 0, 1990, -1), ('Honig', 5, 1, 20, 0, 0, -1), ('Kiwi', 2, 0, 0, 1, 0, -1)",
				"INSERT INTO main (name, bestand, thres, cat1, cat2, prodgroup) SELECT 'Wasser', 1, 0, 16, 0, idx FROM prodgroup",
				"INSERT INTO main (name, bestand, thres, cat1, cat2, prodgroup) SELECT 'Saft', 1, 0, 16, 0, idx FROM prodgroup",
				"INSERT INTO ean (ean, kkidx) SELECT '40000001', idx FROM main WHERE name='Kiwi'");
	}

	static void search(String text) throws Exception {
		JTextField field = Ui.get("searchField");
		Ui.onEdt(() -> {
			field.setText(text);
			// setText alone fires no key listener, so the KEY_RELEASED event stands in for typing
			// and makes the field run its search.
			field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, 0, 'x'));
		});
	}

	@Test
	public void a_j10_searchListsMatchesThatOpenOrJump() throws Exception {
		Ui.click(Ui.get("searchButton"));
		Ui.waitFor("search panel", win.searchPanel::isShowing);
		JPanel results = Ui.get("productGridPanel");
		search("i");
		// A one-letter text lists no rows, while "iwi" lists exactly one row, Kiwi's.
		assertEquals(0, results.getComponentCount());
		search("iwi");
		List<CategoryRow> rows = Ui.all(results, CategoryRow.class, r -> true);
		assertEquals(1, rows.size());
		Ui.click(Ui.button(rows.get(0), win.mainCategoryNames[0]));
		Ui.waitFor("category shown", () -> win.productBar.isShowing() && win.categoryCombo.getSelectedIndex() == 0);

		Ui.click(Ui.get("searchButton"));
		Ui.waitFor("search panel", win.searchPanel::isShowing);
		search("iwi");
		// The row's icon button opens the product form, whereas the category-name button used
		// above jumps to the category.
		Ui.click(Ui.all(Ui.all(results, CategoryRow.class, r -> true).get(0), JButton.class, b -> b.getIcon() != null).get(0));
		Ui.waitFor("product form", ((JPanel) Ui.get("productFormPanel"))::isShowing);
		assertEquals("Kiwi", ((JTextField) Ui.get("nameField")).getText());
		Ui.click(Ui.get("cancelProductButton"));
		Ui.idle();
	}

	@Test
	public void b_j11_listShowsLowProductsAndGroupsAndKeepsNotes() throws Exception {
		Ui.click(Ui.get("listButton"));
		ShoppingListPanel list = Ui.get("shoppingListPanel");
		Ui.waitFor("shopping list", list::isShowing);
		String shown = Ui.all(list, JTextComponent.class, t -> true).get(0).getText();
		// Butter appears with stock/threshold and price; the group appears with its summed stock,
		// 1 + 1 = 2, against threshold 3.
		assertTrue(shown, shown.contains("Butter (0/1) - € 1,99") && shown.contains("Getraenke (2/3)"));
		assertFalse(shown, shown.contains("Honig") || shown.contains("Wasser"));
		Ui.onEdt(() -> list.setBodyText("Brot nicht vergessen"));
		Ui.click(Ui.get("okListButton"));
		Ui.waitSql("SELECT listnotes FROM misc", "Brot nicht vergessen");
		assertTrue(win.productBar.isShowing());
	}

	@Test
	public void c_j11_printSendsTheListToThePrinter() throws Exception {
		// Output folders of a PDF printer queue; a folder that does not exist gives a null listing
		// and is skipped in pdfs.
		File[] spools = { new File("/var/spool/cups-pdf/ANONYMOUS"), new File(System.getProperty("user.home"), "PDF") };
		List<File> before = pdfs(spools);
		Ui.click(Ui.get("listButton"));
		ShoppingListPanel list = Ui.get("shoppingListPanel");
		Ui.waitFor("shopping list", list::isShowing);
		Ui.click(Ui.get("printButton"));
		Ui.waitFor("list closed", win.productBar::isShowing);
		Ui.waitFor("a printed PDF", () -> pdfs(spools).size() > before.size());
		List<File> now = pdfs(spools);
		// Only files that appeared after the print click remain; the first of them is taken as the
		// printed list.
		now.removeAll(before);
		Thread.sleep(1000);
		Process text = new ProcessBuilder("pdftotext", now.get(0).getPath(), "-").start();
		String printed = new String(text.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(printed, printed.contains("Getraenke (2/3)") && printed.contains("Brot nicht vergessen"));
	}

	static List<File> pdfs(File[] folders) {
		List<File> found = new java.util.ArrayList<File>();
		for (File d : folders)
			if (d.listFiles() != null)
				found.addAll(Arrays.asList(d.listFiles()));
		return found;
	}

	@Test
	public void d_j14_settingsAreStoredAndApplied() throws Exception {
		Ui.onEdt(() -> {
			win.categoryCombo.selectByValue(3);
			win.subCategoryCombo.setSelectedIndex(0);
		});
		assertEquals(Arrays.asList(Ui.text("dp_new_entry_"), "Butter:"), Ui.rows());
		// Any exception thrown on any thread while the settings are applied lands in thrown[0],
		// which is checked to be null once the window is idle.
		Throwable[] thrown = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		Ui.click(Ui.get("configButton"));
		SettingsDialog settings = Ui.waitWindow(SettingsDialog.class);
		JCheckBox sms = Ui.get(settings, "smsCheck");
		Ui.onEdt(() -> {
			((JCheckBox[]) Ui.get(settings, "categoryChecks"))[1].setSelected(false);
			settings.sortCombo.setSelectedIndex(1);
			settings.warn2Combo.setSelectedIndex(7); // a month is no second warning: 14 days, the first a month
			settings.warn1Combo.setSelectedIndex(5);
			settings.resolutionCombo.setSelectedIndex(1);
			sms.setSelected(false);
		});
		// sms was unchecked just before, so this click checks it again and brings up the charge
		// notice.
		Ui.click(sms);
		assertEquals(Ui.text("p_charge_sms"), Ui.answer(0));
		// Deleting .kaufkauf first lets its reappearance show that applying the settings writes
		// it.
		new File(".kaufkauf").delete();
		Ui.click(Ui.get(settings, "useButton"));
		// Unchecking the category at index 1 stores cat1hidden 2, which is bit 1 of the mask, and
		// sort position 1 stores uiflags 1.
		Ui.waitSql("SELECT CONCAT_WS(',', cat1hidden, uiflags, warn1, warn2, warnflags) FROM misc", "2,1,10,7,7");
		Ui.waitFor("applied", () -> !settings.isShowing() && win.getWidth() == 800);
		assertTrue(new File(".kaufkauf").exists());
		for (int i = 0; i < win.categoryCombo.getItemCount(); i++)
			assertFalse(win.mainCategoryNames[1].equals(win.categoryCombo.getItemAt(i).toString()));
		// The single hidden category removes exactly one entry from the main combo.
		assertEquals(win.mainCategoryNames.length - 1, win.categoryCombo.getItemCount());
		Ui.idle(); // closed with a subcategory shown: both combos cleared, every product listed
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(thrown[0]);
		assertEquals(-1, win.subCategoryCombo.getSelectedIndex());
		assertTrue(Ui.rows().containsAll(Arrays.asList("Butter:", "Honig:", "Kiwi:")));
	}

	@Test
	public void e_j15_infoCountsProductsAndEans() throws Exception {
		Ui.click(Ui.get("infoButton"));
		String info = Ui.answer(0);
		// Five products (Butter, Honig, Kiwi, Wasser, Saft) and Kiwi's one EAN, all inserted in
		// start.
		assertTrue(info, info.contains("5 Produkte und 1 EANs"));
	}

	/**
	 * Returns the whole text of the displayed page; a range from 0 to the length cannot be out of
	 * bounds, so BadLocationException is turned into an AssertionError.
	 */
	static String page(HtmlPane view) {
		try {
			return view.getDocument().getText(0, view.getDocument().getLength());
		} catch (javax.swing.text.BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void f_j16_helpShowsTheManualFollowsLinksAndGoesBackAndForth() throws Exception {
		Ui.click(Ui.get("helpButton"));
		HtmlPane view = Ui.get("helpView");
		Ui.waitFor("manual", () -> view.isShowing() && page(view).contains("Einkaufszettel"));
		// An ACTIVATED hyperlink event handed straight to hyperlinkUpdate acts as a click on a
		// link in the page.
		Ui.onEdt(() -> view.hyperlinkUpdate(new HyperlinkEvent(view, HyperlinkEvent.EventType.ACTIVATED,
				urlOf("http://www.stock-app.example/manual/scan.html"))));
		Ui.waitFor("second page", () -> page(view).contains("nachgeschlagen"));
		Ui.click(Ui.get("prevButton"));
		Ui.waitFor("back", () -> page(view).contains("Einkaufszettel"));
		Ui.click(Ui.get("nextButton"));
		Ui.waitFor("forward", () -> page(view).contains("nachgeschlagen"));
		Ui.onEdt(() -> view.hyperlinkUpdate(new HyperlinkEvent(view, HyperlinkEvent.EventType.ACTIVATED,
				urlOf("http://www.stock-app.example/manual/gone.html"))));
		// A page that fails to load still leaves a page in the view, one that names the missing
		// file.
		Ui.waitFor("the error of a missing page", () -> page(view).contains("gone.html"));
		Ui.click(Ui.get("closeHelpButton"));
		Ui.waitFor("closed", win.productBar::isShowing);
	}

	/**
	 * Wraps the checked MalformedURLException so the URL can be built inside lambdas.
	 */
	static URL urlOf(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void g_j17_keysReachTheFocusedField() throws Exception {
		Ui.click(Ui.get("searchButton"));
		Ui.waitFor("search panel", win.searchPanel::isShowing);
		JTextField field = Ui.get("searchField");
		JButton[] keys = Ui.get("keypadButtons");
		Ui.click(Ui.get("shiftButton"));
		// Shift applies only to the next key: "U" comes out capital, "a" lower case, and the
		// backspace removes the "z", leaving "Uaul".
		for (int key : new int[] { 19, 26, 18, 11, 19, 34 }) { // U a z <backspace> u l
			Ui.click(keys[key]);
			Ui.idle();
		}
		assertEquals("Uaul", field.getText());
		Ui.click(Ui.get("cancelAccountButton"));
		Ui.idle();
	}
}
