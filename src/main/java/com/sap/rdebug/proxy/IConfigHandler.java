package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;

/**
 * This interface is used to manage a config dispatcher. A config dispatcher receives 
 * a new configuration from one of the listeners of the proxy and dispatches the new config
 * into the proxy.
 */
interface IConfigHandler {
    
    /**
     * Will be called to transfer the changes in this config into the current proxy
     */
    void initializeNewConfig(ServerProxyConfig pConfig);
    
    /**
     * Sets the dispatchOnly flag at the proxy
     * @param pDispatchOnly the flag
     */
    void setDispatchOnly(boolean pDispatchOnly);
    
    /**
     * Sets the trace level to the given value in the proxy
     */
    void setTraceLevel(int pTraceLevel);
    
    /**
     * Sets min compression size
     */
    void setMinCompressionSize(int pNewCompressionSize);
    
    /**
     * Will set a new kind of collection strategies
     */
    void setCollectionStrategies(AbstractInfoCollectionStrategies pStrategies) throws ProxyException;
    
}
