/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configures both roots, {@link Location} and {@link Category}, from a properties file with two
 * keys: <code>severity</code>, a {@link Severity} name or number, and <code>logs</code>, a comma
 * list of <code>console</code> and file patterns.
 */
public class PropertiesConfigurator {

    private final File file;

    public PropertiesConfigurator(File file) {
        this.file = file;
    }

    /**
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IllegalArgumentException for an unknown key or severity
     */
    public void initConfigure() throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        for (String key : properties.stringPropertyNames()) {
            if (!key.equals("severity") && !key.equals("logs")) {
                throw new IllegalArgumentException("Unknown key '" + key + "' in " + file);
            }
        }
        String severity = properties.getProperty("severity");
        String logs = properties.getProperty("logs");
        LogController[] roots = {Location.getRoot(), Category.getRoot()};
        for (LogController root : roots) {
            if (severity != null) {
                root.setEffectiveSeverity(parseSeverity(severity.trim()));
            }
        }
        if (logs != null) {
            for (LogController root : roots) {
                root.removeLogs();
            }
            for (String name : logs.split(",")) {
                Log log = name.trim().equals("console") ? new ConsoleLog() : new FileLog(name.trim());
                for (LogController root : roots) {
                    root.addLog(log);
                }
            }
        }
    }

    private static int parseSeverity(String value) {
        try {
            return Severity.class.getField(value).getInt(null);
        } catch (ReflectiveOperationException ex) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Unknown severity '" + value + "'");
            }
        }
    }
}
