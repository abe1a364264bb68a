/*
 * Tests the register and info buttons in demo mode, once in this JVM and once in a child whose
 * BROWSER names a missing program. BrowserLauncher runs whatever $BROWSER names, so
 * ProcessBuilder's "Cannot run program" IOException message is the text ChildRunner prints after
 * "message: ".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;


import org.junit.Test;

/** J19 register and info links in demo mode. */
public class DemoTest {

	@Test
	public void j19_demoModeLinksOpenTheBrowser() throws Exception {
		new File("browser.log").delete();
		Ui.fresh("2");
		Ui.click(Ui.button(Ui.waitWindow(LicenseDialog.class), Ui.text("lic_accept")));
		Ui.waitFor("account panel", () -> MainWin.instance != null && MainWin.instance.isShowing());
		assertTrue("decorated window", !MainWin.instance.isUndecorated());
		Ui.click(Ui.get("registerButton"));
		Ui.click(Ui.get("infoLinkButton"));
		File log = new File("browser.log");
		// One logged address per click is expected, in click order.
		Ui.waitFor("browser asked twice", () -> log.exists() && lines(log) == 2);
		assertEquals("http://www.stock-app.example/register.php\nhttp://www.stock-app.example/\n", Files.readString(log.toPath()));
	}

	@Test
	public void j19_aBrowserThatFailsShowsItsMessage() throws Exception {
		File dir = new File("nobrowser");
		Ui.deleteTree(dir);
		Process p = Ui.child(dir, Collections.singletonMap("BROWSER", "/nonexistent/browser"), "ChildRunner", "demo");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(new File(dir, "out.log").toPath());
		assertTrue(out, out.contains("message: Cannot run program \"/nonexistent/browser\""));
	}

	/**
	 * Returns -1 while the file cannot be read yet, so the wait keeps polling instead of failing.
	 */
	static long lines(File f) {
		try {
			return Files.readAllLines(f.toPath()).size();
		} catch (Exception e) {
			return -1;
		}
	}
}
