/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

/**
 * Writes every field of a record on one line: time, severity, thread, location and message,
 * separated by '#'.
 */
public class ListFormatter extends TraceFormatter {

    public ListFormatter() {
        super("%d#%s#%t#%l#%m");
    }
}
