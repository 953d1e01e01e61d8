/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

/**
 * The severities of log records; a record is written when its severity is at or above the
 * effective severity of its controller.
 */
public class Severity {

    public static final int ALL = 0;
    public static final int DEBUG = 100;
    public static final int PATH = 200;
    public static final int INFO = 300;
    public static final int WARNING = 400;
    public static final int ERROR = 500;
    public static final int FATAL = 600;
    public static final int NONE = 701;

    /**
     * @return the name of the severity, or the number itself for any other value
     */
    public static String toString(int severity) {
        switch (severity) {
            case ALL: return "ALL";
            case DEBUG: return "DEBUG";
            case PATH: return "PATH";
            case INFO: return "INFO";
            case WARNING: return "WARNING";
            case ERROR: return "ERROR";
            case FATAL: return "FATAL";
            case NONE: return "NONE";
            default: return String.valueOf(severity);
        }
    }

    private Severity() {
    }
}
