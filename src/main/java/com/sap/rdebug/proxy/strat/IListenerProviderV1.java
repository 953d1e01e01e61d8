package com.sap.rdebug.proxy.strat;

/**
 * This class acts as the definition for listener communication in version one of the PDI API.
 *
 * The interface is used to retrieve references to the listeners. The Strategies configuration listener
 * as well as the line properties listener are available.
 *
 */
public interface IListenerProviderV1 {

    /**
     * Retrieve the Strategies Configuration listener, or <code>null</code> if it has not been instantiated.
     * @return configurator listener
     */
    IStrategiesConfigurationListener getStrategiesConfigurationListener();

    /**
     * Retrieve the line properties listener, or <code>null</code> if it has not been instantiated.
     * @return line properties listener
     */
    ILinePropertiesListener getLinePropertiesListener();

}
