/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a record by a pattern: <code>%d</code> time, <code>%t</code> thread, <code>%l</code>
 * location, <code>%s</code> severity, <code>%m</code> message, each with an optional width such as
 * <code>%24d</code> (right-aligned) or <code>%-40l</code> (left-aligned). Any other placeholder
 * stays in the output as it is.
 */
public class TraceFormatter extends Formatter {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(-?\\d+)?([dtlsm])");

    private final String pattern;

    public TraceFormatter() {
        this("%24d %-40l [%t] %s: %m");
    }

    public TraceFormatter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String format(LogRecord record) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder line = new StringBuilder();
        while (matcher.find()) {
            String value;
            switch (matcher.group(2).charAt(0)) {
                case 'd': value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(record.getTime()); break;
                case 't': value = record.getThread(); break;
                case 'l': value = record.getLocation(); break;
                case 's': value = Severity.toString(record.getSeverity()); break;
                default: value = record.getMessage(); break;
            }
            if (matcher.group(1) != null) {
                value = String.format("%" + matcher.group(1) + "s", value);
            }
            matcher.appendReplacement(line, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(line);
        return line.toString();
    }
}
