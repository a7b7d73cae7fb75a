package fr.draririo.dsit.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FileManagerTest {

	@Test
	public void getListOfFilesKeepsTheExtensionAndLeavesOutFilesInProgress() throws IOException {
		File folder = new File("filemanager");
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
		FileUtils.writeStringToFile(ebics, "0123456789012345678901234567890<doc/>\n", StandardCharsets.UTF_8);
		new File("Resources/WORK").mkdirs();

		String extracted = FileManager.extractXmlDocument(ebics.getPath());

		assertEquals("Resources/WORK/doc.xml", extracted);
		assertEquals("<doc/>\n", FileUtils.readFileToString(new File(extracted), StandardCharsets.UTF_8));
	}
}
