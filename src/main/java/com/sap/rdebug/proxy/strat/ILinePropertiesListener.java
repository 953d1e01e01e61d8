package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.LineProperties;

/**
 * This listener is obtained through IListenerProviderV1.getLinePropertiesListener.
 */
public interface ILinePropertiesListener {
    /**
     * The method implementing actual handling of the receipt of
     * evaluated line properties.
     *
     * @param props the properties-data to process
     */
    void handleLinePropertiesReceived(LineProperties props);
}
