/*
 * Covers first start with the licence, log-in, and exit. Runs that must end the program go to
 * child JVMs through ChildRunner, which prints "still running" only if its JVM survives a
 * 20-second sleep after the action. The other tests run in this JVM in name order: c and d need
 * the account panel that b brings up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 first start and licence, J2 log in, J18 exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_j1_licenceRejectEndsTheProgram() throws Exception {
		File dir = new File("reject");
		Ui.deleteTree(dir);
		Process p = Ui.child(dir, "ChildRunner", "reject");
		assertTrue("program ended", p.waitFor(30, TimeUnit.SECONDS));
		// Exit code 0 with no "still running" in out.log shows that rejecting the licence ends the
		// JVM itself.
		assertEquals(0, p.exitValue());
		assertFalse(Files.readString(new File(dir, "out.log").toPath()).contains("still running"));
	}

	@Test
	public void b_j1_firstStartShowsLicenceAndAccountPanel() throws Exception {
		Ui.fresh();
		LicenseDialog licence = Ui.waitWindow(LicenseDialog.class);
		String shown = Ui.all(licence, JTextArea.class, t -> true).get(0).getText();
		assertTrue(shown, shown.startsWith("Lizenzvereinbarung"));
		Ui.click(Ui.button(licence, Ui.text("lic_accept")));
		Ui.waitFor("licence closed", () -> !licence.isShowing());
		JPanel account = Ui.get("accountPanel");
		Ui.waitFor("account panel", account::isShowing);
	}

	@Test
	public void c_j2_wrongPasswordShowsTheReasonAndTheAccountPanelAgain() throws Exception {
		Ui.logIn(Ui.USER, "wrong");
		String message = Ui.answer(0);
		assertTrue(message, message.contains("Access denied"));
		JPanel account = Ui.get("accountPanel");
		Ui.waitFor("account panel", account::isShowing);
	}

	@Test
	public void d_j2_logInConnectsAndShowsCategories() throws Exception {
		Ui.logIn(Ui.USER, Ui.PASSWORD);
		Ui.waitFor("log-in", () -> MainWin.instance.alarmGroups != null);
		// .kaufkauf is written on log-in, and no category is hidden yet.
		assertTrue(new File(".kaufkauf").exists());
		assertEquals(MainWin.instance.mainCategoryNames.length, MainWin.instance.categoryCombo.getItemCount());
		assertTrue(MainWin.instance.productBar.isShowing());
		assertEquals("0", Ui.sql("SELECT cat1hidden FROM misc").get(0));
	}

	@Test
	public void e_j2_j18_laterStartConnectsAtOnceAndExitEnds() throws Exception {
		File dir = new File("later");
		Ui.deleteTree(dir);
		dir.mkdirs();
		// The copied .kaufkauf makes the child connect at once. ChildRunner's exit mode deletes it
		// before pressing exit, so finding it afterwards shows that exit writes it again.
		Files.copy(new File(".kaufkauf").toPath(), new File(dir, ".kaufkauf").toPath());
		Process p = Ui.child(dir, "ChildRunner", "exit");
		assertTrue("program ended", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String out = Files.readString(new File(dir, "out.log").toPath());
		assertTrue(out, out.contains("connected as " + Ui.USER));
		assertFalse(out.contains("still running"));
		assertTrue("exit saved .kaufkauf", new File(dir, ".kaufkauf").exists());
	}
}
