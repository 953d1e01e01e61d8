package com.sap.rdebug.proxy.packet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of the packet package from its resource bundle.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.sap.rdebug.proxy.packet.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the text for the key, or the key between '!' when the bundle does not hold it.
     * @param key the key of the text
     * @return the text
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
