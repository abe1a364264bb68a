import java.io.File;

/** Test helper run in a child JVM: starts MainWin as main() does and ends it as a user would. */
public class ChildRunner {
	public static void main(String[] args) throws Exception {
		Thread main = new Thread(() -> MainWin.main(new String[0]), "main");
		main.start();
		if (args[0].equals("reject")) {
			Ui.click(Ui.button(Ui.waitWindow(LicenseDialog.class), Ui.text("lic_reject")));
		} else {
			main.join();
			Ui.waitFor("log-in", () -> MainWin.instance.alarmGroups != null);
			System.out.println("connected as " + MainWin.instance.database.getQuery());
			new File(".kaufkauf").delete();
			Ui.click(MainWin.instance.exitButton);
			Ui.answer(0);
		}
		Thread.sleep(20000);
		System.out.println("still running");
	}
}
