package com.sap.rdebug.proxy;

/**
 * Property keys and lookups for the proxy's backend configuration. Both lookups return null for an
 * unknown key instead of failing, so callers must check the result.
 */
interface IBackendProperties {
    public static final String MS_HOST    = "ms.host";
    public static final String MS_PORT    = "ms.port";
    
    public static final String PROXY_LISTENPORT    = "debugproxy.listenport";
    public static final String PROXY_LOGLEVEL      = "debugproxy.loglevel";
    public static final String PROXY_ALLOWED_PORTS = "debugproxy.allowedPorts";
    public static final String PROXY_ALLOWED_CLUSTERS = "debugproxy.allowedClusters";
    public static final String PROXY_DEFAULT_PORT  = "debugproxy.defaultPort";
    public static final String PROXY_WAIT_TIME_OUT = "debugproxy.waitTimeout";
    public static final String PROXY_STRATEGIES_JARS = "debugproxy.strategies.jars";
    
    /**
     * Returns the property value for the given key
     * @return the property string for this key or null if not found
     */
    String getProperty(String pKey);
    
    /**
     * Returns the property values for the given key as a list
     * @return the property strings for this key or null if not found
     */
    String[] getPropertyList(String pKey);        
}
