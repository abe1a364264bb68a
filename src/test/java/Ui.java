import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test helper: starts MainWin as its main() does and works its window like a user. */
class Ui {
	static final String USER = System.getProperty("test.user", "tester");
	static final String PASSWORD = System.getProperty("test.password", "secret");

	/** Empties the account's tables and the working folder, then starts MainWin. */
	static void fresh(String... args) throws Exception {
		sql("DELETE FROM main", "DELETE FROM ean", "DELETE FROM misc", "DROP TABLE IF EXISTS bestbefore",
				"DROP TABLE IF EXISTS prodgroup");
		new File(".kaufkauf").delete();
		deleteTree(new File("kkdb"));
		Thread main = new Thread(() -> MainWin.main(args), "main");
		main.start();
	}

	/** A fresh start, the licence accepted through its button and the test account logged in. */
	static MainWin loggedIn(String... args) throws Exception {
		fresh(args);
		click(button(waitWindow(LicenseDialog.class), text("lic_accept")));
		waitFor("account panel", () -> MainWin.instance != null && MainWin.instance.isShowing());
		logIn(USER, PASSWORD);
		waitFor("log-in", () -> MainWin.instance.alarmGroups != null);
		idle();
		return MainWin.instance;
	}

	/** Clicks the button of the product row whose label reads so. */
	static void clickRow(String label) {
		for (ItemPanel p : all(MainWin.instance.productBar, ItemPanel.class, c -> true))
			if (!all(p, javax.swing.JLabel.class, l -> l.getText().equals(label)).isEmpty()) {
				click(all(p, javax.swing.JButton.class, b -> true).get(0));
				return;
			}
		fail("no row " + label);
	}

	/** The names of the product rows shown, as their first labels read. */
	static List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (ItemPanel p : all(MainWin.instance.productBar, ItemPanel.class, c -> true))
			names.add(all(p, javax.swing.JLabel.class, l -> true).get(0).getText());
		return names;
	}

	static void logIn(String user, String password) throws Exception {
		onEdt(() -> {
			((JTextField) get("userField")).setText(user);
			((JTextField) get("passwordField")).setText(password);
		});
		click(get("loginButton"));
	}

	static String text(String key) {
		return MainWin.instance.texts.getString(key);
	}

	static <T> T get(String name) {
		return get(MainWin.instance, name);
	}

	/** A member of the program's window or panels, as a user sees it on screen. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the event queue has run what came before, and the database queues are written. */
	static void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			onEdt(() -> {});
			Thread.sleep(300);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder shown = new StringBuilder();
				for (Window w : Window.getWindows())
					if (w.isShowing())
						shown.append(' ').append(w.getClass().getSimpleName());
				fail("timed out waiting for " + what + "; showing:" + shown);
			}
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T waitWindow(Class<T> type) throws Exception {
		Window[] found = new Window[1];
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) {
					found[0] = w;
					return true;
				}
			return false;
		});
		return (T) found[0];
	}

	/** Waits for a JOptionPane, answers it with the button at index (0: ok/yes, 1: no) and gives its message. */
	static String answer(int index) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("a message", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					List<JOptionPane> panes = all((JDialog) w, JOptionPane.class, c -> true);
					if (!panes.isEmpty()) {
						pane[0] = panes.get(0);
						return true;
					}
				}
			return false;
		});
		String message = String.valueOf(pane[0].getMessage());
		click(all(pane[0], AbstractButton.class, c -> true).get(index));
		waitFor("the message closing", () -> !pane[0].isShowing());
		return message;
	}

	static AbstractButton button(Container in, String label) {
		List<AbstractButton> found = all(in, AbstractButton.class, b -> label.equals(b.getText()));
		if (found.isEmpty())
			fail("no button " + label);
		return found.get(0);
	}

	static <T extends Component> List<T> all(Container in, Class<T> type, Predicate<T> p) {
		List<T> out = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				out.add(type.cast(c));
			if (c instanceof Container)
				out.addAll(all((Container) c, type, p));
		}
		return out;
	}

	/** Runs statements on the account's database; a SELECT gives its first column as strings. */
	static List<String> sql(String... statements) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1/kk" + USER + "?useSSL=false", USER,
				PASSWORD); Statement s = c.createStatement()) {
			for (String q : statements)
				if (q.startsWith("SELECT")) {
					ResultSet rs = s.executeQuery(q);
					while (rs.next())
						rows.add(rs.getString(1));
				} else
					s.execute(q);
		}
		return rows;
	}

	/** Polls a SELECT until its first row is the expected value. */
	static void waitSql(String query, String expected) throws Exception {
		waitFor(query + " = " + expected, () -> {
			try {
				List<String> r = sql(query);
				return !r.isEmpty() && expected.equals(r.get(0));
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void deleteTree(File f) throws Exception {
		if (f.isDirectory())
			for (File c : f.listFiles())
				deleteTree(c);
		Files.deleteIfExists(f.toPath());
	}

	/** Starts a class of the test class path in a child JVM in the given folder. */
	static Process child(File dir, String... mainAndArgs) throws Exception {
		return child(dir, new java.util.HashMap<String, String>(), mainAndArgs);
	}

	static Process child(File dir, java.util.Map<String, String> env, String... mainAndArgs) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "jdk.net.hosts.file", "https.proxyHost",
				"https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" })
			cmd.add("-D" + p + "=" + System.getProperty(p));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String a : mainAndArgs)
			cmd.add(a);
		dir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log"));
		pb.environment().putAll(env);
		return pb.start();
	}
}
