/*
 * Runs the updater in child JVMs and checks what it leaves on disk. The first test starts
 * DataDownload's own main and expects update/news.txt to be extracted. The other two go through
 * ChildRunner's update mode, which builds a DataDownload from a local zip address and then posts a
 * window-closing event to every open window. Those runs therefore end only once every window lets
 * itself be closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** J20 the updater. */
public class DataDownloadTest {

	@Test
	public void j20_newerVersionIsDownloadedAndExtracted() throws Exception {
		File dir = new File("update-run");
		Ui.deleteTree(dir);
		Process p = Ui.child(dir, "DataDownload");
		assertTrue("updater ended", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(Files.readString(new File(dir, "update/news.txt").toPath()).startsWith("Neu in dieser Version"));
	}

	@Test
	public void j20_entriesOutsideTheFolderAreRefused() throws Exception {
		File dir = new File("update-evil");
		Ui.deleteTree(dir);
		// "../outside.txt" resolves against update-evil to the working folder, which is why
		// outside.txt is deleted there first and looked for there at the end.
		Ui.deleteTree(new File("outside.txt"));
		dir.mkdirs();
		File zip = new File(dir, "evil.zip");
		// Each entry is STORED, so ZipOutputStream needs its size and CRC before putNextEntry.
		// Each entry's bytes are its own name, so inside.txt must end up holding the text
		// "inside.txt".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "../outside.txt", "inside.txt" }) {
				ZipEntry entry = new ZipEntry(name);
				CRC32 crc = new CRC32();
				crc.update(name.getBytes());
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(name.length());
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(name.getBytes());
				out.closeEntry();
			}
		}
		Process p = Ui.child(dir, "ChildRunner", "update", zip.getAbsolutePath());
		assertTrue("updater ended", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals("inside.txt", Files.readString(new File(dir, "inside.txt").toPath()));
		assertFalse(new File("outside.txt").exists());
	}

	@Test
	public void j20_aFailedDownloadLetsTheLogBeClosed() throws Exception {
		File dir = new File("update-failed");
		Ui.deleteTree(dir);
		Process p = Ui.child(dir, "ChildRunner", "update", new File(dir, "missing.zip").getAbsolutePath());
		// Only the end within 60 seconds is checked: a log window that refused the posted close
		// would keep the child alive past the limit.
		assertTrue("updater ended", p.waitFor(60, TimeUnit.SECONDS));
	}
}
