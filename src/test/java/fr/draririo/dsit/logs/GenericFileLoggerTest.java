/*
 * Checks that a log event from the shipped log4j configuration lands in the dated
 * CashPoolerDigitalSignature.log file under logs/.
 */
package fr.draririo.dsit.logs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Test;

public class GenericFileLoggerTest {

	@Test
	public void writesEventsIntoTheDailyFileOfTheShippedConfiguration() throws IOException {
		// The nanoTime suffix keeps lines from earlier runs in the same daily file from matching.
		String marker = "event " + System.nanoTime();
		Logger.getLogger(GenericFileLoggerTest.class).info(marker);

		// The name uses today's date, so a run that crosses midnight between logging and reading
		// would look in the wrong file.
		File daily = new File("logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_CashPoolerDigitalSignature.log");
		assertTrue(FileUtils.readFileToString(daily, StandardCharsets.UTF_8).contains(marker));
	}
}
