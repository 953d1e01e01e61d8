package com.sap.rdebug.proxy;

/** AbstractEnum can be used by inner classes to emulate enum behaviour with named constants */
public class AbstractEnum {

    private String name= null;

    /**
     * Rejects null so getName and toString never return null for any constant.
     */
    protected AbstractEnum(String pName) {
        if (pName == null) {
            throw new IllegalArgumentException("Parameter must not be null");
        }

        name= pName;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
