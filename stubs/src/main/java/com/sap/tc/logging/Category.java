/*
 * Replaces the outside logging library com.sap.tc.logging, which no registry serves: a small working
 * stand-in with only the members this program calls.
 */
package com.sap.tc.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A log category, named like a path below its parent; a record written to it names its location.
 */
public class Category extends LogController {

    private static final Category ROOT = new Category("", null);
    private static final ConcurrentMap<String, Category> CATEGORIES = new ConcurrentHashMap<String, Category>();

    private Category(String name, Category parent) {
        super(name, parent);
    }

    public static Category getRoot() {
        return ROOT;
    }

    public static Category getCategory(Category parent, String name) {
        String fullName = parent.getName() + "/" + name;
        return CATEGORIES.computeIfAbsent(fullName, key -> new Category(key, parent));
    }

    public void infoT(Location location, String message) {
        write(Severity.INFO, location.getName(), message, null);
    }

    public void warningT(Location location, String message) {
        write(Severity.WARNING, location.getName(), message, null);
    }

    public void errorT(Location location, String message) {
        write(Severity.ERROR, location.getName(), message, null);
    }

    public void logThrowableT(int severity, Location location, String message, Throwable throwable) {
        write(severity, location.getName(), message, throwable);
    }
}
