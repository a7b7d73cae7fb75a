/*
 * Tests FileManager's extension filter, its XML extraction into Resources/WORK, its null or false
 * results on failed IO, and that it releases file handles. The failure and handle checks rely on
 * the Linux paths /dev/full and /proc/self/fd.
 */
package fr.draririo.dsit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class FileManagerTest {

	@Test
	public void getListOfFilesKeepsTheExtensionAndLeavesOutFilesInProgress() throws IOException {
		File folder = new File("filemanager");
		// The folder is cleared so that only the three files written next are listed.
		FileUtils.deleteDirectory(folder);
		for (String name : new String[] { "a.xml", "b.xml.inProgress", "c.txt" }) {
			FileUtils.writeStringToFile(new File(folder, name), "x", StandardCharsets.UTF_8);
		}

		List files = FileManager.getListOfFiles(folder.getPath(), ".xml");

		assertEquals(1, files.size());
		assertEquals("a.xml", ((File) files.get(0)).getName());
	}

	@Test
	public void extractXmlDocumentDropsTheLauKeyIntoTheWorkDirectory() throws IOException {
		File ebics = new File("filemanager/doc.xml");
		// The 31 characters before <doc> must be gone from the output, and the é and € must
		// survive as UTF-8.
		FileUtils.writeStringToFile(ebics, "0123456789012345678901234567890<doc>café €</doc>\n", StandardCharsets.UTF_8);
		// The extracted file is written under the relative path Resources/WORK, which is created
		// here in advance.
		new File("Resources/WORK").mkdirs();

		String extracted = FileManager.extractXmlDocument(ebics.getPath());

		assertEquals("Resources/WORK/doc.xml", extracted);
		assertEquals("<doc>café €</doc>\n", FileUtils.readFileToString(new File(extracted), StandardCharsets.UTF_8));
	}

	@Test
	public void failedReadsAndWritesAreNotReportedAsSuccess() {
		assertNull(FileManager.extractXmlDocument("filemanager/missing.xml"));
		// /dev/full opens fine but every write fails for lack of space; 20000 characters make sure
		// the failure reaches the device, so writeInFile must return false.
		assertFalse(FileManager.writeInFile("/dev/full", StringUtils.repeat("x", 20000)));
	}

	@Test
	public void listingAndLockCheckReleaseTheFiles() throws IOException {
		File folder = new File("filemanager/handles");
		for (int i = 0; i < 20; i++) {
			FileUtils.writeStringToFile(new File(folder, "f" + i), "x", StandardCharsets.UTF_8);
		}
		// The open descriptor count taken before listing must match the count after, proving no
		// stream is left open.
		int open = new File("/proc/self/fd").list().length;

		assertEquals(20, FileManager.getListOfFiles(folder.getPath()).size());
		assertFalse(FileManager.isFileIsLock(new File(folder, "f0")));
		// A second check gives the same answer, so the first check left no lock behind.
		assertFalse(FileManager.isFileIsLock(new File(folder, "f0")));
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
