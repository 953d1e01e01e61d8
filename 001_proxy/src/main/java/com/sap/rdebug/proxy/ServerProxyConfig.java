package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.Version;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.tc.logging.Severity;

import java.io.Serializable;

/**
 * ServerProxyConfig
 * 
 * Configuration object for global server proxy customization
 * which is sent by the frontend proxy after handshake. 
 */
final class ServerProxyConfig implements Serializable {
    private static final long serialVersionUID = 724972907499061368L;

    private boolean dispatchOnly                = false;
    private int  logLevel                       = 300;
    private boolean reportLoggingToFrontend     = false;
    private int minSizeForCompression           = 5000;
    private String strategiesName               = null;
    private int debugPort                       = 50924;
    // --- not serialized, loaded lazily from strategiesName
    private transient AbstractInfoCollectionStrategies strategies       = null;
    // --- the version of this client
    public final IVersion clientVersion                                 = Version.VERSION;
    
    AbstractInfoCollectionStrategies getStrategies() {
	    if (this.strategies == null) {
          this.strategies = AbstractInfoCollectionStrategies.getStrategies(this.strategiesName); 
      }
	    return this.strategies;
    }

    int getDebugPort() {
        return this.debugPort;
    }
    
    void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }
    
    void setStrategies(String strategiesName) {
	    this.strategiesName = strategiesName;
    }
	
    String getStrategiesName() {
        return this.strategiesName;
    }

    boolean isDispatchOnly() {
        return this.dispatchOnly;
    }
    
    void setDispatchOnly(boolean pDispatchOnly) {
        this.dispatchOnly = pDispatchOnly;
    }

    int getLogLevel() {
        return this.logLevel;
    }
    
    void setLogLevel(int pLogLevel) {
        this.logLevel = pLogLevel;
    }
    
    boolean isReportLoggingToFrontend() {
        return this.reportLoggingToFrontend;
    }

    void setReportLoggingToFrontend(boolean pReportLoggingToBackend) {
      this.reportLoggingToFrontend = pReportLoggingToBackend;
    }
    
    int getMinSizeForCompression() {
        return this.minSizeForCompression;
    }

    void setMinSizeForCompression(int pMinSizeForCompression) {
        this.minSizeForCompression = pMinSizeForCompression;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer("Server proxy configuration:");
        ret.append(" debugPort=").append(this.debugPort);
        ret.append(" dispatchOnly=").append(this.dispatchOnly);
        ret.append(" logLevel=").append(Severity.toString(this.logLevel));
        ret.append(" reportLoggingToFrontend=").append(this.reportLoggingToFrontend);
        ret.append(" minimumSizeForCompression=").append(this.minSizeForCompression);
        ret.append(" strategies class=").append(this.strategiesName);
        ret.append("loaded strategies class=").append(this.strategies); // use field here
        ret.append(" client version= ").append(this.clientVersion);
        return ret.toString();
    }
}
