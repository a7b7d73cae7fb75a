/*
 * Log4j file appender whose target file is chosen again on every event: it formats the current
 * time with datePattern and joins directory, file separator, date text and suffix. It then points
 * the parent FileAppender at that path and reopens it before writing, so the file changes when the
 * formatted date changes. The overridden activateOptions only normalises suffix and directory and
 * opens nothing. No file is open until the first append.
 */
package fr.draririo.dsit.logs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class GenericFileLogger extends FileAppender {

	private String datePattern = "yyyyMMdd";

	private String fileSuffix = "_CashPoolerDigitalSignature.log";

	private String logDirectory = "";

	public GenericFileLogger() {
		super();
	}

	@Override
	public void activateOptions() {
		// A null suffix would otherwise be appended as the text "null" by StringBuilder in append.
		if (fileSuffix == null) {
			fileSuffix = "";
		}
		// An empty directory becomes ".", so with the default pattern the name is "./" plus eight
		// date digits plus the suffix.
		if ((logDirectory == null) || (logDirectory.length() == 0)) {
			logDirectory = ".";
		}
	}

	@Override
	public void append(LoggingEvent event) {

		// 1/ Check status
		if (layout == null) {
			errorHandler.error(new StringBuilder("No layout set for the appender named [").append(name).append("].").toString());
			return;
		}

		// 2/ Create the message to log the computing of file name
		SimpleDateFormat sdf = new SimpleDateFormat(this.datePattern);
		String strDate = sdf.format(new Date());

		// String.valueOf turns a null directory into "null"; that only happens if activateOptions
		// was never called.
		final String logFileName = new StringBuilder(String.valueOf(this.getDirectory())).append(File.separator).append(strDate).append(this.getSuffix()).toString().trim();

		// 3/ Create a file if required
		final File newFile = new File(logFileName);
		this.setFile(newFile.getAbsolutePath());
		// The parent's activateOptions opens the file set just above, so each event reopens the
		// file for the date computed on this call.
		super.activateOptions();

		// 4/ Check status of file
		if (this.qw == null) {
			errorHandler.error(new StringBuilder("No output stream or file set for the appender named [").append(name).append("].").toString());
			return;
		}

		// 5/ Append event to the file
		this.subAppend(event);
	}

	public String getDatePattern() {
		return this.datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public String getSuffix() {
		return this.fileSuffix;
	}

	public void setSuffix(String suffix) {
		this.fileSuffix = suffix;
	}

	public String getDirectory() {
		return this.logDirectory;
	}

	public void setDirectory(String directory) {
		this.logDirectory = directory;
	}

}
