import java.io.File;

/** Test helper run in a child JVM: starts MainWin as main() does and ends it as a user would. */
public class ChildRunner {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("update")) {
			new DataDownload(new File(args[1]).toURI().toURL());
			// a failed update: its log is closed as a user would close it
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.getToolkit().getSystemEventQueue().postEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
			return;
		}
		Thread main = new Thread(() -> MainWin.main(args[0].equals("demo") ? new String[] { "2" } : new String[0]), "main");
		main.start();
		if (args[0].equals("demo")) {
			Ui.click(Ui.button(Ui.waitWindow(LicenseDialog.class), Ui.text("lic_accept")));
			Ui.waitFor("account panel", () -> MainWin.instance.isShowing());
			Ui.click(Ui.get("registerButton"));
			System.out.println("message: " + Ui.answer(0));
			System.exit(0);
		} else if (args[0].equals("reject")) {
			Ui.click(Ui.button(Ui.waitWindow(LicenseDialog.class), Ui.text("lic_reject")));
		} else {
			main.join();
			Ui.waitFor("log-in", () -> MainWin.instance.alarmGroups != null);
			System.out.println("connected as " + MainWin.instance.database.getUser());
			new File(".kaufkauf").delete();
			Ui.click(MainWin.instance.exitButton);
			Ui.answer(0);
		}
		Thread.sleep(20000);
		System.out.println("still running");
	}
}
