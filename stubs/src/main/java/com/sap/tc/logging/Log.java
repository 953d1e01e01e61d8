/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

/**
 * A destination of records, each written as one formatted line.
 */
public abstract class Log {

    private volatile Formatter formatter;

    Log(Formatter formatter) {
        this.formatter = formatter;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    synchronized void write(LogRecord record) {
        print(formatter.format(record));
    }

    abstract void print(String line);
}
