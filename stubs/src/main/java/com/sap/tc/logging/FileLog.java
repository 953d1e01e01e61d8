/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;

/**
 * Writes records to a file, handing on to {@link FileHandler}: <code>%g</code> in the pattern is the
 * generation, and past <code>limit</code> bytes the files rotate over <code>count</code>
 * generations. Missing parent folders are created.
 */
public class FileLog extends Log {

    /** One handler a pattern, so logging configured again goes on writing to the same file. */
    private static final Map<String, FileHandler> HANDLERS = new HashMap<String, FileHandler>();

    private final FileHandler handler;

    public FileLog(String pattern) {
        this(pattern, 0, 1);
    }

    public FileLog(String pattern, int limit, int count) {
        super(new TraceFormatter());
        synchronized (HANDLERS) {
            handler = HANDLERS.computeIfAbsent(pattern, name -> open(name, limit, count));
        }
    }

    private static FileHandler open(String pattern, int limit, int count) {
        File folder = new File(pattern).getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try {
            FileHandler handler = new FileHandler(pattern, limit, count, true);
            handler.setFormatter(new java.util.logging.Formatter() {
                @Override
                public String format(java.util.logging.LogRecord record) {
                    return record.getMessage() + System.lineSeparator();
                }
            });
            Runtime.getRuntime().addShutdownHook(new Thread(handler::close));
            return handler;
        } catch (IOException ex) {
            System.err.println("Log file " + pattern + " cannot be opened, nothing is written to it: " + ex);
            return null;
        }
    }

    @Override
    void print(String line) {
        if (handler != null) {
            handler.publish(new java.util.logging.LogRecord(Level.INFO, line));
            handler.flush();
        }
    }
}
