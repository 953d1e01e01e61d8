/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The common base of {@link Location} and {@link Category}: a named node of a tree with its logs and
 * its severity. A controller with no severity set uses its parent's.
 */
public abstract class LogController {

    private final String name;
    private final LogController parent;
    private final List<Log> logs = new CopyOnWriteArrayList<Log>();
    private volatile Integer severity;

    LogController(String name, LogController parent) {
        this.name = name;
        this.parent = parent;
        if (parent == null) {
            this.severity = Severity.INFO;
        }
    }

    String getName() {
        return name;
    }

    public void addLog(Log log) {
        logs.add(log);
    }

    public void removeLogs() {
        logs.clear();
    }

    public void setEffectiveSeverity(int severity) {
        this.severity = severity;
    }

    int getEffectiveSeverity() {
        LogController controller = this;
        while (controller.severity == null) {
            controller = controller.parent;
        }
        return controller.severity;
    }

    /**
     * Writes the record to the logs of this controller and of every ancestor, each log once.
     */
    void write(int recordSeverity, String locationName, String message, Throwable throwable) {
        if (recordSeverity < getEffectiveSeverity()) {
            return;
        }
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            message = (message == null ? "" : message + System.lineSeparator()) + trace.toString().trim();
        }
        Set<Log> targets = new LinkedHashSet<Log>();
        for (LogController controller = this; controller != null; controller = controller.parent) {
            targets.addAll(controller.logs);
        }
        LogRecord record = new LogRecord(recordSeverity, locationName, message);
        for (Log log : targets) {
            log.write(record);
        }
    }
}
