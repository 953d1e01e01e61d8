/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A trace location, named like a class; "a.b.C" is a child of "a.b", and the root has an empty name.
 */
public class Location extends LogController {

    private static final Location ROOT = new Location("", null);
    private static final ConcurrentMap<String, Location> LOCATIONS = new ConcurrentHashMap<String, Location>();

    private Location(String name, Location parent) {
        super(name, parent);
    }

    public static Location getRoot() {
        return ROOT;
    }

    public static Location getLocation(Class clazz) {
        return getLocation(clazz.getName());
    }

    public static Location getLocation(Location parent, String name) {
        return getLocation(parent.getName().length() == 0 ? name : parent.getName() + "." + name);
    }

    public static Location getLocation(String name) {
        if (name.length() == 0) {
            return ROOT;
        }
        Location location = LOCATIONS.get(name);
        if (location == null) {
            int end = name.lastIndexOf('.');
            Location parent = end < 0 ? ROOT : getLocation(name.substring(0, end));
            location = LOCATIONS.computeIfAbsent(name, key -> new Location(key, parent));
        }
        return location;
    }

    public boolean beDebug() {
        return getEffectiveSeverity() <= Severity.DEBUG;
    }

    public boolean beInfo() {
        return getEffectiveSeverity() <= Severity.INFO;
    }

    public void debugT(String message) {
        write(Severity.DEBUG, getName(), message, null);
    }

    public void infoT(String message) {
        write(Severity.INFO, getName(), message, null);
    }

    public void warningT(String message) {
        write(Severity.WARNING, getName(), message, null);
    }

    public void catching(Throwable throwable) {
        write(Severity.WARNING, getName(), "Caught " + throwable, throwable);
    }

    public void catching(String message, Throwable throwable) {
        write(Severity.WARNING, getName(), message, throwable);
    }

    public void traceThrowableT(int severity, String message, Throwable throwable) {
        write(severity, getName(), message, throwable);
    }
}
