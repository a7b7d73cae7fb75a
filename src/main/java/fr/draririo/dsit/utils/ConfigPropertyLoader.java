/*
 * Loads a properties file found through the system class loader and returns it. On a missing
 * resource or a read error it logs and returns null, so callers must check for null. The finally
 * block closes the stream on every path.
 */
package fr.draririo.dsit.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigPropertyLoader {

	private static final Logger LOGGER = Logger.getLogger(ConfigPropertyLoader.class);

	public static Properties load(String filename) {
		InputStream input = null;
		Properties properties = new Properties();

		try {
			// The name is looked up on the system class path, not on the thread context class
			// loader.
			input = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
			if (input == null) {
				throw new FileNotFoundException(filename);
			}
			properties.load(input);
			return properties;
		} catch (FileNotFoundException e) {
			LOGGER.error(new StringBuilder("Properties file not found :").append(filename).toString(), e);
			return null;
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Unable to read data in the file : ").append(filename).toString(), e);
			return null;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				LOGGER.error(new StringBuilder("Unable to close the file : ").append(filename).toString(), e);
			}
		}
	}
}
