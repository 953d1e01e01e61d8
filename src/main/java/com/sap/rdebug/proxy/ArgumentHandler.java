/*
 * Turns command-line strings of the form -name or -name:value into options the proxy can query,
 * and sets up console tracing. The constructor passes each string to parseArgument, which keeps
 * remotehost, remoteport and listenport in fields and stores every other option in one map as
 * null, a String or a Map. hasOption, getValue and getProperties read that map. initializeTrace
 * may read the loglevel option, so it belongs after construction.
 */
package com.sap.rdebug.proxy;

import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.Severity;

import java.util.HashMap;
import java.util.Map;

class ArgumentHandler
{
    /**
     * Test driver: parses and prints the arguments, routes tracing through initializeTrace, then
     * writes two trace messages.
     */
    public static void main(String[] args)
    {
        ArgumentHandler handler = ArgumentHandler.getArgumentHandler(args);
        System.out.println(handler.toString());

        // Test trace
        Location trace = Location.getLocation(ArgumentHandler.class);
        // Initialize trace lib
        handler.initializeTrace(null, "ArgHandler Test: %s: %t: %l: %m");
        trace.debugT(handler.toString());

        trace.infoT("Main finished");
    }

    private static final int DEFAULT_SEVERITY = 0;
    public static final String DEFAULT_FORMAT = "%s: %t: %l: %D: %m";

    // Represents the options
    private Map arguments = new HashMap();

    // Some member for fast access
    String remoteHost = null;
    /**
     * Ports stay 0 when their option is absent; a non-numeric value makes parseArgument throw
     * NumberFormatException.
     */
    int remotePort = 0;
    int listenPort = 0;

    static ArgumentHandler getArgumentHandler(String[] args)
    {
        return new ArgumentHandler(args);
    }

    boolean hasOption(String argument)
    {
        return arguments.containsKey(argument);
    }

    /**
     * Also throws for an option given without a value (stored as null) and for one stored as a
     * Map.
     */
    String getValue(String argument)
    {
        Object o = arguments.get(argument);
        if (o == null) {
            throw new IllegalArgumentException(argument + " : Argument not defined or does not contain a value");
        }
        if (!(o instanceof String)) {
            throw new IllegalArgumentException(argument + " Argument has not a single value");
        }
        String value = (String) o;

        return value;
    }

    /**
     * Succeeds only for options whose value split into more than one comma-separated part.
     */
    Map getProperties(String argument)
    {
        Object o = arguments.get(argument);
        if (o == null) {
            throw new IllegalArgumentException(argument + " : Argument not defined or does not contain properties");
        }
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException(argument + " : Argument has not a multiple values");
        }
        Map properties = (Map) o;

        return properties;
    }

    private ArgumentHandler(String[] args)
    {
        // Build argument map
        for (int i = 0; i < args.length; i++) {
            parseArgument(args[i]);
        }
    }

    private void parseArgument(String arg) throws IllegalArgumentException
    {
        if (!arg.startsWith("-")) {
            throw new IllegalArgumentException(arg + " : Arguemnt starts not with -");
        }

        // Example: -loglevel:DEBUG stores {loglevel=DEBUG}, -verbose stores {verbose=null}, and
        // -remoteport:8000 only sets remotePort.
        int argumentEnd = arg.indexOf(':');
        // No Value for the argument
        if (argumentEnd == -1) {
            arguments.put(arg.substring(1), null);
        } else {
            String argument = arg.substring(1, argumentEnd);
            String value = arg.substring(argumentEnd + 1).trim();

            // split drops trailing empty strings, so a value such as a, gives one part and is
            // stored whole as the String a, rather than as a Map.
            String[] properties = value.split(",");

            // Try to speedup access.
            if (argument.equals("remotehost")) {
                this.remoteHost = value;
                return;
            } else if (argument.equals("remoteport")) {
                this.remotePort = Integer.parseInt(value);
                return;
            } else if (argument.equals("listenport")) {
                this.listenPort = Integer.parseInt(value);
                return;
            }

            // Single value arguments
            if (properties.length == 1) {
                arguments.put(argument, value);
            } else {
                Map props = buildPropertiesMap(properties);
                arguments.put(argument, props);
            }
        }
    }

    /**
     * Example: parts [a=1, b] give {a=1, b=null}; each part is trimmed, then split at its first =,
     * and a repeated key keeps its last value.
     */
    private Map buildPropertiesMap(String[] properties)
    {
        Map ret = new HashMap();
        for (int i = 0; i < properties.length; i++) {
            String propValue = properties[i].trim();
            int propertyEnd = propValue.indexOf('=');
            // No Value for the property
            if (propertyEnd < 0) {
                ret.put(propValue, null);
            } else {
                String property = propValue.substring(0, propertyEnd);
                String value = propValue.substring(propertyEnd + 1);

                ret.put(property, value);
            }
        }

        return ret;
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();

        ret.append("remotehost = " + this.remoteHost);
        ret.append(" : ");
        ret.append("remoteport = " + this.remotePort);
        ret.append(" : ");
        ret.append("listenport = " + this.listenPort);
        ret.append("\n");

        ret.append(arguments.toString());

        return ret.toString();
    }

    /**
     * An explicit severity wins over the loglevel option; either must name a static field of
     * Severity, read by reflection, so an unknown name prints a stack trace and leaves
     * DEFAULT_SEVERITY. A null format becomes DEFAULT_FORMAT.
     */
    void initializeTrace(String severity, String format) {
        int sev = DEFAULT_SEVERITY;
        
        if (format == null) {
            format= DEFAULT_FORMAT;
        } 
        
        try {
            if (severity != null) {
                sev= Severity.class.getDeclaredField(severity).getInt(null);
            } else if (hasOption("loglevel")) {
                sev= Severity.class.getDeclaredField(getValue("loglevel")).getInt(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        Location root= Location.getRoot();
        Log myLog= new ConsoleLog();

        myLog.setFormatter( new TimeStampFormatter(format,null) );

        // Removing existing logs first leaves the new console log as the only output of the root
        // location and of PROXY_CAT.
        root.removeLogs();
        root.addLog(myLog);
        root.setEffectiveSeverity(sev);

        Trace.PROXY_CAT.removeLogs();
        Trace.PROXY_CAT.addLog(myLog);
        Trace.PROXY_CAT.setEffectiveSeverity(sev);
    }
}
