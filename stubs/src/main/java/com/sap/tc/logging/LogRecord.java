/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.util.Date;

/**
 * One record: its time, severity, thread, location and message.
 */
public class LogRecord {

    private final Date time = new Date();
    private final String thread = Thread.currentThread().getName();
    private final int severity;
    private final String location;
    private final String message;

    LogRecord(int severity, String location, String message) {
        this.severity = severity;
        this.location = location;
        this.message = message;
    }

    public Date getTime() {
        return time;
    }

    String getThread() {
        return thread;
    }

    int getSeverity() {
        return severity;
    }

    String getLocation() {
        return location;
    }

    String getMessage() {
        return message;
    }
}
