package com.sap.rdebug.proxy.strat;

/**
 * The Interface to be implemented by the Strategies Configuration Listener
 */
public interface IStrategiesConfigurationListener {

    /**
     * The method implementing actual handling of the receipt of an
     * <code>StrategiesConfiguration</code> objects.
     *
     * @param pProperties the configuration data
     */
    void handleStrategiesConfigurationReceived(IStrategiesConfiguration pProperties);
}
