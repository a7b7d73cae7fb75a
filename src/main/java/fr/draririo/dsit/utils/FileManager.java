/*
 * Static file helpers that log failures and swallow them, returning null, false or nothing instead
 * of throwing. Several methods read the "location" resource bundle for WORKDIRECTORY and for
 * patterns. Temporary and extracted files are named by appending a file name directly to
 * WORKDIRECTORY, so that value must end with a separator. Both listing methods hold back files
 * whose name contains the in-progress marker, under different conditions.
 */
package fr.draririo.dsit.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class FileManager {

	private static final Logger LOGGER = Logger.getLogger(FileManager.class);

	private static final String DOT = ".";

	private static final String TMP_EXT = ".tmp";

	private static final String EXTENSION = ".txt";

	/**
	 * Name fragment that marks files still being transferred; the listing methods use it to hold
	 * files back.
	 */
	private static final String INTERPEL_TRANSFER_INPROGRESS = ".inProgress";

	private FileManager() {
	}

	public static void moveFileToDirectory(String strFileName, String dir) {
		// With false the target folder must already exist, otherwise commons-io throws and only
		// the message is logged here.
		final boolean doNotCreateFolder = false;

		try {
			LOGGER.debug(new StringBuilder("Move the file ").append(strFileName).append(" in folder ").append(dir).toString());
			FileUtils.moveFileToDirectory(new File(strFileName), new File(dir), doNotCreateFolder);

			LOGGER.info(new StringBuilder("Successfully moved file ").append(strFileName).append(" into ").append(dir).toString());

		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to move the file ").append(strFileName).append(" to ").append(dir).toString());
			LOGGER.error(e.getMessage());
		}
	}

	public static File createTmpFile(File file) {

		ResourceBundle rBundle = null;
		String tmpPath = null;

		// getBundle throws the unchecked MissingResourceException when the bundle or key is
		// absent; it is not caught here.
		rBundle = ResourceBundle.getBundle("location");
		tmpPath = rBundle.getString("WORKDIRECTORY");

		// Only builds a path and creates nothing on disk: WORKDIRECTORY "/work/" and file "a.xml"
		// give "/work/a.xml.tmp".
		File temp = new File(new StringBuilder(tmpPath).append(file.getName()).append(TMP_EXT).toString());

		return temp;
	}

	public static List getListOfFiles(String folderName) {
		List listOfFiles = new ArrayList();
		BufferedReader reader = null;

		File folder = new File(folderName);

		if (!folder.isDirectory()) {
			LOGGER.error(new StringBuilder(folderName).append(" is not a folder").toString());
			return null;
		}

		File[] listOfContents = folder.listFiles();

		for (int i = 0; i < listOfContents.length; i++) {
			if (listOfContents[i].isFile()) {
					try {
						// A reader is opened for every regular file so its first lines can be
						// checked; finally closes it on every path.
						reader = new BufferedReader(new FileReader(listOfContents[i]));

						// A file is held back only if its name contains the marker and its first
						// line is exactly 128 characters. StringUtils.length(null) is 0, so an
						// empty marker file is still listed. In both inner branches, which check
						// the second line, the file is only logged and never listed.
						if((StringUtils.contains(listOfContents[i].getName(),INTERPEL_TRANSFER_INPROGRESS)) &&
								( StringUtils.length(reader.readLine()) == 128 )){

							if ( StringUtils.length(reader.readLine()) != 128){
								LOGGER.info(new StringBuilder("File skipped for incorrect length: ").append(listOfContents[i]).toString());
							}
							else{
								LOGGER.info(new StringBuilder("Transfert in progress - file :").append(listOfContents[i]).toString());
							}
						}
						else{
							listOfFiles.add(listOfContents[i]);
						}
					} catch (FileNotFoundException e) {
						LOGGER.error(new StringBuilder(listOfContents[i].getAbsolutePath()).append(" cannot be found.").toString());
					} catch (IOException e) {
						LOGGER.error("IOException caught : ", e);
					} finally {
						IOUtils.closeQuietly(reader);
					}
			}
		}

		return listOfFiles;
	}
	
	/**
	 * Fournis la liste des fichiers correspondant à une extention dans un dossier
	 * @param folderName
	 * 				Nom du dossier
	 * @param extension
	 * 				Extension du fichier
	 * @return
	 * 			La liste des fichiers
	 */
	public static List getListOfFiles(String folderName, String extension) {
		// Extension matching is a substring test, so ".txt" also matches "a.txt.bak"; marker files
		// are excluded whatever their content.
		List listOfFiles = new ArrayList();

		File folder = new File(folderName);

		if (!folder.isDirectory()) {
			LOGGER.error(new StringBuilder(folderName).append(" is not a folder").toString());
			return null;
		}

		File[] listOfContents = folder.listFiles();

		for (int i = 0; i < listOfContents.length; i++) {
			if (listOfContents[i].isFile() && !StringUtils.contains(listOfContents[i].getName(),INTERPEL_TRANSFER_INPROGRESS) && StringUtils.contains(listOfContents[i].getName(),extension)) {
				listOfFiles.add(listOfContents[i]);
			}
		}

		return listOfFiles;
	}

	public static boolean isTheFileIsEmpty(String strFileName, String dir) {
		int sizeZero = 0;

		// Unlike the two-argument delete, a "/" is inserted here between folder and name.
		File fichier = new File(new StringBuilder(String.valueOf(dir)).append("/").append(strFileName).toString());

		LOGGER.debug(new StringBuilder("Taille du fichier : ").append(fichier.length()).toString());
		// File.length returns 0 for a missing file as well, so a file that does not exist is
		// reported as empty.
		long fileSize = fichier.length();

		if (fileSize == sizeZero) {
			LOGGER.debug(new StringBuilder("The file ").append(strFileName).append(" is empty").toString());
			return true;
		} else {
			return false;
		}
	}

	public static boolean isTheFileExists(String strFileName) {
		File file = new File(strFileName);
		return file.exists();
	}

	public static void deleteFileInDirectoy(String strFileName) {

		try {
			LOGGER.debug(new StringBuilder("Deleting the file :").append(strFileName).toString());
			// forceDelete also removes directories recursively; a missing file raises an
			// exception, which is logged.
			FileUtils.forceDelete(new File(strFileName));

		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to delete the file : ").append(strFileName).toString());
			LOGGER.error("IOException caught : ", e);
		}

	}

	public static void deleteFileInDirectoy(String strFileName, String dir) {
		try {
			LOGGER.debug(new StringBuilder("Deleting the file :").append(strFileName).append(" in folder : ").append(dir).toString());
			// Folder and name are joined with no separator, so dir must end with one, for example
			// "/in/" plus "a.txt".
			FileUtils.forceDelete(new File(new StringBuilder(String.valueOf(dir)).append(strFileName).toString()));

		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to delete the file : ").append(strFileName).toString());
			LOGGER.error("IOException caught : ", e);
		}
	}

	public static void renameFile(String oldName, String newName) {
		LOGGER.debug(new StringBuilder("Renaming the file :").append(oldName).append(" to ").append(newName).toString());

		try {
			// moveFile renames when it can and otherwise copies then deletes; an existing
			// destination makes it fail, and the failure is logged.
			FileUtils.moveFile(new File(oldName), new File(newName));

		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to rename the file : ").append(oldName).toString());
			LOGGER.error("IOException caught : ", e);
		}
	}

	/**
	 * Extract the xml document which is present in the Ebics transport file (Data Pdu as described in Ebics manual).
	 * It starts after the first 31 characters.
	 * 
	 * @param file
	 *            the Ebics created file
	 */
	public static String extractXmlDocument(String file) {
		BufferedWriter bwWriter = null;
		String fileWithoutLAU = null;
		RandomAccessFile in = null;
		int positionAfterLauKey = 31;
		File fileTmp;
		String path;
		ResourceBundle rBundle = null;

	
		rBundle = ResourceBundle.getBundle("location");

		if (rBundle == null) {
			LOGGER.fatal("Unable to read the property file location.properties");
			return null;
		}

		fileTmp = new File(file);
		path = rBundle.getString("WORKDIRECTORY");

		// The extract keeps the source file's name and is written under WORKDIRECTORY, overwriting
		// any earlier extract of the same name.
		fileWithoutLAU = new StringBuilder(path).append(fileTmp.getName()).toString();
		try {
			// RandomAccessFile.readLine reads one char a byte: they are written back one byte a char
			bwWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileWithoutLAU), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to create the buffer Writter to file ").append(fileWithoutLAU).toString());
			LOGGER.error("IOException : ", e);
			return null;
		}
		try {
			LOGGER.debug(new StringBuilder("Extracting XML document in Data PDU ").append(file).toString());
			in = new RandomAccessFile(file, "r");
			// Skips the first 31 bytes, so reading starts at byte offset 31.
			in.seek(positionAfterLauKey);
			String line = null;
			// readLine strips line endings and each line is rewritten with "\n", so CRLF becomes
			// LF and the last line always ends with a newline.
			while ((line = in.readLine()) != null) {
				bwWriter.write(new StringBuilder(line).append("\n").toString());
			}
		} catch (FileNotFoundException e) {
			LOGGER.error(new StringBuilder("unable to read the file ").append(file).toString());
			LOGGER.error("File Not Found :", e);
			return null;
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to read/write in the file ").append(fileWithoutLAU).toString());
			LOGGER.error("IOException :", e);
			return null;
		} catch (Exception e) {
			LOGGER.error("Unkown Exception catched...");
			LOGGER.error("Unkown Exception :", e);
			return null;

		} finally {
			try {
				// Closing the writer flushes it; a failure here makes the method return null even
				// after a full copy.
				bwWriter.close();
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LOGGER.error("IOException :", e);
				return null;
			}
		}
		return fileWithoutLAU;
	}

	/**
	 * This is used to create file according to specific name
	 * 
	 * @param file
	 *            --> file with path
	 * @param data
	 *            --> data to write
	 */
	public static boolean writeInFile(String file, String data) {
		FileWriter writer = null;
		try {
			// The file opens in append mode with the platform default charset, so each call adds
			// data plus one newline to the end.
			writer = new FileWriter(file, true);
			writer.write(data, 0, data.length());
			writer.write('\n');

		} catch (IOException ex) {
			LOGGER.error(new StringBuilder("Unable to write in the file : ").append(file).toString());
			LOGGER.error("IOException :", ex);
			return false;

		} finally {
			if (writer != null) {
				try {
					writer.close();

				} catch (IOException e) {
					LOGGER.error(new StringBuilder("Unable to close the writer of the file : ").append(file).toString());
					LOGGER.error("IOException :", e);
					return false;
				}
			}
		}

		return true;

	}

	public static Timestamp getCreationDate(File file) {
		// The value comes from the last-modified time; for a missing file lastModified is 0,
		// giving the epoch.
		return new Timestamp(file.lastModified());
	}

	public static String getFilenameWithoutExtension(String filename) {
		String[] tmp = null;
		// Keeps the text before the first dot and adds ".txt". "a.b.xml" splits into a, b, xml and
		// gives "a.txt". split drops empty tokens, so ".x.xml" gives "x.txt" and "..." splits to
		// nothing and is returned unchanged.
		if (StringUtils.contains(filename, DOT)) {
			tmp = StringUtils.split(filename, DOT);
			if (tmp.length >= 1) {
				return new StringBuilder(tmp[0]).append(EXTENSION).toString();
			}
		}
		return filename;
	}

	public static String getFirstLine(File file) {
		String s;
		BufferedReader bReader = null;
		try {
			bReader = new BufferedReader(new FileReader(file));
			// Only the first line is read; an empty file yields null, as do the error paths below.
			s = bReader.readLine();
		} catch (FileNotFoundException e) {
			LOGGER.error("File not found : ", e);
			return null;
		} catch (NullPointerException e) {
			LOGGER.error("File not found : ", e);
			return null;
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("unable to read the file : ").append(file).toString(), e);
			return null;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
			} catch (IOException e) {
				LOGGER.error(new StringBuilder("unable to close the file : ").append(file).toString(), e);
				return null;
			}
		}

		return s;
	}

	public static boolean isFileIsLock(File file) {
		FileChannel channel;
		boolean locked = false;
		FileLock lock;

		try {
			// Mode "rw" creates an absent file, so FileNotFoundException arises only when the file
			// cannot be opened or created.
			channel = new RandomAccessFile(file, "rw").getChannel();

			try {
				// tryLock returns null when another process holds a lock, which counts as locked;
				// closing the channel in finally releases any lock taken here.
				lock = channel.tryLock();
				locked = (lock == null);
			} catch (IOException e) {
				LOGGER.error(new StringBuilder("Unable to read the file : ").append(file).append(" : ").toString(), e);
			} finally {
				IOUtils.closeQuietly(channel);
			}
		} catch (FileNotFoundException e) {
			LOGGER.error(new StringBuilder("File not found : ").append(file).append(" : ").toString(), e);
		}

		// The result is also false when opening or locking fails, so an error is indistinguishable
		// from an unlocked file.
		return locked;
	}

	public static String getConcurrentAccessPattern() {
		String pattern = null;
		try {
			// The value is trimmed; a missing bundle or key gives null after logging.
			pattern = ResourceBundle.getBundle("location").getString("CONCCURENT_ACCESS_PATTERN").trim();
		} catch (MissingResourceException e) {
			LOGGER.error("unable to get Ressource using Key(CONCCURENT_ACCESS_PATTERN)");
			return null;
		}
		return pattern;
	}

	public static String getSealedFilePattern() {
		String pattern = null;
		try {
			// Same lookup as the concurrent-access pattern, for the sealed-file extension key.
			pattern = ResourceBundle.getBundle("location").getString("SEALED_FILE_EXTENSION").trim();
		} catch (MissingResourceException e) {
			LOGGER.error("unable to get Ressource using Key(SEALED_FILE_EXTENSION)");
			return null;
		}
		return pattern;
	}

}
