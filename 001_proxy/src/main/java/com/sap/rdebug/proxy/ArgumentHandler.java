package com.sap.rdebug.proxy;

import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.Severity;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses arguments of the form -name or -name:value. The names remotehost, remoteport and
 * listenport go to fields. Every other name is kept in a map as null, a string or a property map.
 */
class ArgumentHandler {

	/**
	 * Main method for test purpose only. This commend reads the command line
	 * parameters and prints the result to stdout.
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {

		ArgumentHandler handler = ArgumentHandler.getArgumentHandler(args);
		System.out.println(handler.toString());

		Location trace = Location.getLocation(ArgumentHandler.class);
		// A null severity takes the level from the loglevel option, or keeps the default when that
		// option is absent.
		handler.initializeTrace(null, "ArgHandler Test: %s: %t: %l: %m");

		trace.debugT(handler.toString());
		trace.infoT("Main finished");

	}

	private static final int DEFAULT_SEVERITY = 0;
	
	/** Default format for log output */
	public static final String DEFAULT_FORMAT 
		= "%s: %t: %l: %D: %m";

	static ArgumentHandler getArgumentHandler(String[] args) {
		return new ArgumentHandler(args);
	}
	
	boolean hasOption(String argument) {
		return arguments.containsKey(argument);
	}

	String getValue(String argument) {
		Object o = arguments.get(argument);
		if(o == null) {
			throw new IllegalArgumentException("Argument: "+argument+" not defined or does not contain a value");			
		}
		if(! (o instanceof String)) {
			throw new IllegalArgumentException("Argument: "+argument+" has not a single value");						
		}
		String value = (String) o;
		return value;
	}

	Map getProperties(String argument) {
		Object o = arguments.get(argument);
		if(o == null) {
			throw new IllegalArgumentException("Argument: "+argument+" not defined or does not contain properties");			
		}
		if(! (o instanceof Map)) {
			throw new IllegalArgumentException("Argument: "+argument+" has not a multiple values");						
		}
		Map properties = (Map) o;
		return properties;
	}

	private ArgumentHandler(String[] args) {
		super();
		// A repeated name overwrites the earlier entry.
		for(int i=0; i < args.length; i++) {
			parseArgument(args[i]);			
		}
	}

	private void parseArgument(String arg) throws IllegalArgumentException {
		if(! arg.startsWith("-")) 
			throw new IllegalArgumentException("Argument: "+arg+" starts not with -");
		// Only the first colon splits name from value, so "-x:a:b" gives name "x" and value "a:b".
		int argumentEnd = arg.indexOf(':');
		if(argumentEnd == -1) {
			// A name without a colon is recorded with null. hasOption is then true, but getValue
			// and getProperties throw.
			arguments.put(arg.substring(1),null);
		} else {
			String argument = arg.substring(1,argumentEnd);
			String value = arg.substring(argumentEnd+1).trim();
			String[] properties = value.split(",");
			if (argument.equals("remotehost")) {
				remoteHost = value;
			} else if  (argument.equals("remoteport")) {
				// A non-numeric port makes parseInt throw NumberFormatException out of the
				// constructor.
				remotePort = Integer.parseInt(value);
			} else if  (argument.equals("listenport")) {
				listenPort = Integer.parseInt(value);
			} else if(properties.length == 1) {
				arguments.put(argument, value);
			} else {
				Map props = buildPropertiesMap(properties);				
				arguments.put(argument, props);												
			}
		}		
	}

	/**
	 * Each entry is trimmed as a whole, but key and value are not. "a=1, b" gives {a=1, b=null},
	 * and "a = 1" gives key "a " and value " 1".
	 */
	private Map buildPropertiesMap(String[] properties) {
		Map ret = new HashMap();
		for(int i=0; i < properties.length; i++) {
			String propValue = properties[i].trim();
			int propertyEnd = propValue.indexOf('=');
			if(propertyEnd < 0) {
				ret.put(propValue,null);
			} else {
				String property = propValue.substring(0,propertyEnd);
				String value = propValue.substring(propertyEnd+1);
				ret.put(property,value);
			}
		}
		return ret;
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("remotehost = "+remoteHost);
		ret.append(" : ");
		ret.append("remoteport = "+remotePort);
		ret.append(" : ");
		ret.append("listenport = "+listenPort);
		ret.append("\n");
		ret.append(arguments.toString());
		return ret.toString();
	}

	String remoteHost = null;
	int remotePort = 0;
	int listenPort = 0;
	private Map arguments = new HashMap();

	/**
	 * Initialize log and trace as far as possible from processed arguments.
	 * 
	 * The data is logged to the console.
	 * 
	 * The output is formatted according the format specification. If no format
	 * specification is given it uses the default format.
	 * 
	 * @param severity overrides severity configuration of the argument handler
	 * @param formatString configure the format string to format the output
	 */
	void initializeTrace(String severity, String formatString) {
		int sev = DEFAULT_SEVERITY;
		String format = formatString;
		
		// get format definition
		if (format == null) {
			format = DEFAULT_FORMAT;
		}
		
		try {
			if(severity != null) {
				// The name must match a static int field of Severity. Any failure, including a
				// loglevel option without a value, only prints the stack trace and keeps
				// DEFAULT_SEVERITY.
				sev = Severity.class.getDeclaredField(severity).getInt(null);		    	
			} else if(hasOption("loglevel")) {
				sev = Severity.class.getDeclaredField(getValue("loglevel")).getInt(null);		    	
			} 	
		} catch(Exception ex) {
		    ex.printStackTrace();
		}

		// create Log and set fomat for log
		Location root = Location.getRoot();
		Log myLog = new ConsoleLog();
		myLog.setFormatter(new TimeStampFormatter(format,null));

		// set the severity level and set it to Trace and Location
		root.removeLogs();
		root.addLog(myLog);
		root.setEffectiveSeverity(sev);
		Trace.PROXY_CAT.removeLogs();
		Trace.PROXY_CAT.addLog(myLog);
		Trace.PROXY_CAT.setEffectiveSeverity(sev);
	}

}
