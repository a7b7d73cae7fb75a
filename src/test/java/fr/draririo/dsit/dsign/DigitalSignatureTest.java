/*
 * Integration tests of DigitalSignature, run from target/ against a Resources tree rebuilt before
 * each test. They drive main on Base64 files in WORK, signFiles on plain files in SIGN, and
 * processFiles on DER files in WORK. Each test checks where every file ends up among OUT, ARCHIVE
 * and ERROR.
 */
package fr.draririo.dsit.dsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import fr.draririo.dsit.crypto.CashPoolerCrypto;

/**
 * Runs in target/ with the shipped location.properties: Resources/ holds the test keystore and the folders.
 */
public class DigitalSignatureTest {

	private static final String CONTENT = "cash pooling payload\n";

	@Before
	public void setUp() throws IOException {
		// The tree is wiped first so that files left by an earlier test do not change the folder
		// counts.
		FileUtils.deleteDirectory(new File("Resources"));
		for (String folder : new String[] { "SIGN", "WORK", "IN", "OUT", "ARCHIVE", "ERROR" }) {
			folder(folder).mkdirs();
		}
		// The signing keys come from test resources, so signFiles works without any real key
		// material.
		FileUtils.copyDirectory(new File("test-classes/KEYS"), folder("KEYS"));
	}

	private static File folder(String name) {
		return new File("Resources", name);
	}

	private static byte[] signedDer() throws IOException {
		return FileUtils.readFileToByteArray(new File("test-classes/signed.der"));
	}

	private static String read(String folder, String name) throws IOException {
		return FileUtils.readFileToString(new File(folder(folder), name), StandardCharsets.UTF_8);
	}

	@Test
	public void mainVerifiesBase64SignedFilesOfWork() throws IOException {
		// ISO-8859-1 maps each byte to one char and back unchanged, so only the bytes spelling
		// "payload" change, with the same length; the DER still parses but the digest no longer
		// matches.
		byte[] tampered = new String(signedDer(), StandardCharsets.ISO_8859_1).replace("payload", "PAYLOAD").getBytes(StandardCharsets.ISO_8859_1);
		FileUtils.writeByteArrayToFile(new File(folder("WORK"), "valid.p7m"), Base64.getMimeEncoder().encode(signedDer()));
		FileUtils.writeByteArrayToFile(new File(folder("WORK"), "damaged.p7m"), Base64.getMimeEncoder().encode(tampered));
		// Files still in progress must be left untouched in WORK, whether or not they are empty.
		FileUtils.writeStringToFile(new File(folder("WORK"), "next.p7m.inProgress"), "partial", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(folder("WORK"), "empty.p7m.inProgress"), "", StandardCharsets.UTF_8);

		DigitalSignature.main(new String[0]);

		assertEquals(CONTENT, read("OUT", "valid.p7m"));
		assertTrue(new File(folder("ARCHIVE"), "valid.p7m").isFile());
		assertTrue(new File(folder("ERROR"), "damaged.p7m").isFile());
		assertFalse(new File(folder("OUT"), "damaged.p7m").exists());
		assertTrue(new File(folder("WORK"), "next.p7m.inProgress").isFile());
		assertFalse(new File(folder("WORK"), "valid.p7m").exists());
		// After the run WORK holds just the two .inProgress files, since valid.p7m went to ARCHIVE
		// and damaged.p7m to ERROR.
		assertEquals(2, folder("WORK").list().length);
		// Only the tampered file counts as an error; the empty in-progress file is not moved
		// there.
		assertEquals(1, folder("ERROR").list().length);
		// split drops trailing empty strings, so a final newline in the report does not add to the
		// count of 2.
		assertEquals(2, read("OUT", "PERF_REPORT_MILLI.csv").split("\n").length);
	}

	@Test
	public void signFilesSignsIntoOutAndArchivesOriginals() throws Exception {
		FileUtils.writeStringToFile(new File(folder("SIGN"), "a.txt"), "first", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(folder("SIGN"), "b.txt"), "second", StandardCharsets.UTF_8);

		new DigitalSignature().signFiles();

		for (String name : new String[] { "a.txt", "b.txt" }) {
			// Verifying each signed output against CERT writes its content into IN, and comparing
			// that with the archived original proves the round trip.
			assertTrue(CashPoolerCrypto.verifSignData(FileUtils.readFileToByteArray(new File(folder("OUT"), name)), name, folder("IN").getPath()));
			assertEquals(read("ARCHIVE", name), read("IN", name));
		}
		// Every source file must leave SIGN once it is signed and archived.
		assertEquals(0, folder("SIGN").list().length);
	}

	@Test
	public void processFilesVerifiesDerSignedFilesOfWork() throws IOException {
		FileUtils.writeByteArrayToFile(new File(folder("WORK"), "valid.der"), signedDer());
		// Content that is not CMS at all must be routed to ERROR without stopping the other files.
		FileUtils.writeStringToFile(new File(folder("WORK"), "junk.der"), "junk", StandardCharsets.UTF_8);
		FileUtils.copyFile(new File("test-classes/forged.der"), new File(folder("WORK"), "forged.der"));

		new DigitalSignature().processFiles();

		assertEquals(CONTENT, read("OUT", "valid.der"));
		assertTrue(new File(folder("ARCHIVE"), "valid.der").isFile());
		assertFalse(new File(folder("WORK"), "valid.der").exists());
		assertTrue(new File(folder("ERROR"), "junk.der").isFile());
		assertTrue(new File(folder("ERROR"), "forged.der").isFile());
		assertFalse(new File(folder("OUT"), "forged.der").exists());
	}
}
