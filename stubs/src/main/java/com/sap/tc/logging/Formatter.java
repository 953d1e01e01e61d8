/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

/**
 * Turns a record into the line a log writes.
 */
public abstract class Formatter {

    public abstract String format(LogRecord record);
}
