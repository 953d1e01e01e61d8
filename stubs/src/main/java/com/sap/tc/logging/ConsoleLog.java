/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

/**
 * Writes records to the console (standard output).
 */
public class ConsoleLog extends Log {

    public ConsoleLog() {
        this(new TraceFormatter());
    }

    public ConsoleLog(Formatter formatter) {
        super(formatter);
    }

    @Override
    void print(String line) {
        System.out.println(line);
    }
}
