/*
 * Loads the kernel properties file into an IBackendProperties view and configures logging from a
 * properties file. getKernelProperties reads the file with java.util.Properties and wraps the
 * result in BackendProperties. configureLogging applies the file through PropertiesConfigurator.
 * If the file is missing or applying it throws, it installs a fixed file and console setup at
 * severity 300. BackendProperties parses comma-separated list values on first request and caches
 * them by name.
 */
package com.sap.rdebug.proxy;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.ListFormatter;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class BackendPropertyFactory {

	public static final String FILE_SEPARATOR      = System.getProperty("file.separator");
	public static final String LOG_PATH            = "."+FILE_SEPARATOR+"log"+FILE_SEPARATOR;
	private static final String KERNEL_PROPS_PATH  = "."+FILE_SEPARATOR+"cfg"+FILE_SEPARATOR+"kernel"+FILE_SEPARATOR;
	private static final String KERNEL_PROPS       = KERNEL_PROPS_PATH+"backend.properties";
	private static final String KERNEL_LOGGING_PROPS   = KERNEL_PROPS_PATH+"logging.properties";
	private static final int DEFAULT_SEVERITY      = 300;
	private static final String DEFAULT_LOG_FILENAME
	= LOG_PATH+"backendproxy%g.log";

	private static final Location  TRACE = Location.getLocation(BackendPropertyFactory.class);

	static IBackendProperties getKernelProperties(File propFile) throws IOException {
		Properties fileProps = new Properties();

		if(!propFile.exists()) {
			throw new ProxyIOException("The kernel property file does not exist on path: " + propFile.getAbsolutePath());
		}

		// Opened outside the try, so the finally block runs only for a stream that exists.
		InputStream propIs = new FileInputStream(propFile);
		try {
			fileProps.load(propIs);
		} catch(IOException ioEx) {
			throw new ProxyIOException("The kernel property file is not readable on path: "+propFile.getAbsolutePath(),ioEx);
		}
		finally {
			// Closing in finally releases the file even when load fails; a failing close throws
			// its own IOException.
			propIs.close();
		}

		return new BackendProperties(fileProps);
	}

	static void configureLogging(File logProperties) {

		if(logProperties.exists()) {

			PropertiesConfigurator configurator = new PropertiesConfigurator(logProperties);
			try {
				// Every exception type is handled the same way: defaults are installed first, so
				// the error is written to the new logs.
				configurator.initConfigure();
			} catch (IllegalArgumentException e) {
				setDefaultLogging();
				Trace.PROXY_CAT.logThrowableT(500, TRACE, "Could not configure logging", e);
			} catch (FileNotFoundException e) {
				setDefaultLogging();
				Trace.PROXY_CAT.logThrowableT(500, TRACE, "Could not configure logging", e);
			} catch (IOException e) {
				setDefaultLogging();
				Trace.PROXY_CAT.logThrowableT(500, TRACE, "Could not configure logging", e);
			} catch (Exception e) {
				setDefaultLogging();
				Trace.PROXY_CAT.logThrowableT(500, TRACE, "Could not configure logging", e);
			}
		} else {
			// A missing file installs the defaults and logs an error.
			setDefaultLogging();
			Trace.PROXY_CAT.errorT(TRACE,"Log configuration file not found: " + KERNEL_LOGGING_PROPS);
		}
	}

	private static void setDefaultLogging() {
		FileLog fileLog = new FileLog(DEFAULT_LOG_FILENAME,2000000,3);
		ConsoleLog consoleLog = new ConsoleLog(new ListFormatter());

		fileLog.setFormatter(new TimeStampFormatter(ArgumentHandler.DEFAULT_FORMAT,null));

		// Removing the existing logs first keeps repeated calls from stacking duplicate logs;
		// configureLogging runs again for each new connection.
		Category.getRoot().removeLogs();
		Category.getRoot().addLog(fileLog);
		Category.getRoot().addLog(consoleLog);

		Location.getRoot().removeLogs();
		Location.getRoot().addLog(fileLog);
		Location.getRoot().addLog(consoleLog);

		Category.getRoot().setEffectiveSeverity(DEFAULT_SEVERITY);
		Location.getRoot().setEffectiveSeverity(DEFAULT_SEVERITY);
	}

	private static class BackendProperties implements IBackendProperties {

		private final Map properties;
		/**
		 * Cache of parsed lists keyed by property name. The same array is returned to every
		 * caller, so changing it alters later results.
		 */
		private final Map listProperties = new HashMap();

		private BackendProperties(Map properties) {
			this.properties = properties;
		}

		public String getProperty(String name) {
			return (String) properties.get(name);
		}

		public String[] getPropertyList(String pName) {
			String []result = null;

			result = (String[]) listProperties.get(pName);
			if (result != null) { return result; }

			String list = (String) properties.get(pName);
			// An absent property yields a fresh empty array, which is not cached.
			if (list == null) {
				result = new String[0];
				return result;
			}

			result = parseListProperty(list);
			listProperties.put(pName,result);

			return result;
		}

		private String[] parseListProperty(String value) {
			// Splits on commas and trims each part, e.g. "a, b ,c" gives {"a","b","c"}; "a,b,"
			// gives {"a","b"}, but "a, " gives {"a",""}.
			String []list = value.split(",");
			for(int i=0; i < list.length; i++) {
				list[i] = list[i].trim();
			}
			return list;
		}

	}
}
