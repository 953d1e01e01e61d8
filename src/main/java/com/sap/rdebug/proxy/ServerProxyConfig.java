package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.Version;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable configuration settings of the server proxy.
 * 
 */
final class ServerProxyConfig implements Serializable {

  /**
   * Keep unchanged so configurations written by the other side still deserialize.
   */
  private static final long serialVersionUID = 724972907499061368L;

  /**
   * Taken from Version.VERSION when constructed. It is serialized, so the receiving side sees the
   * sender's value.
   */
  public final IVersion clientVersion = Version.VERSION;

  private boolean dispatchOnly = false;

  /**
   * A Severity level; toString() prints it via Severity.toString().
   */
  private int logLevel = 300;

  private boolean reportLoggingToFrontend = false;

  /** Server side. Minimum size a packet must have to get compressed. */
  private int minSizeForCompression  = 1000;

  /** Full canonical name of the strategies class to be instantiated locally. */
  private String strategiesName      = null;

  private int  debugPort        = 50924;

  /**
   * Not serialized. getStrategies() rebuilds it lazily from strategiesName in the receiving JVM.
   */
  private transient AbstractInfoCollectionStrategies strategies         = null;

  /**
   * Returns null when no class name is set; otherwise the instance is created once and cached.
   */
  AbstractInfoCollectionStrategies getStrategies() {
    if (this.strategiesName == null) {
      return null;
    }
    if (this.strategies == null) {
      // Create locally instance based on fully qualified class name.
      this.strategies = AbstractInfoCollectionStrategies.getStrategies(this.strategiesName);
    }
    return this.strategies;
  }

  /**
   * @return the debugPort
   */
  int getDebugPort() {
    return this.debugPort;
  }

  /**
   * @param debugPort new debug port to be used on backend.
   */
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

  /**
   * Show all configuration settings.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder("Server proxy configuration:");
    ret.append(" debugPort=").append(this.debugPort);
    ret.append(" dispatchOnly=").append(this.dispatchOnly);
    ret.append(" logLevel=").append(Severity.toString(this.logLevel));
    ret.append(" reportLoggingToFrontend=").append(this.reportLoggingToFrontend);
    ret.append(" minimumSizeForCompression=").append(this.minSizeForCompression);
    ret.append(" strategies class=").append(this.strategiesName);
    ret.append("loaded strategies class=").append(this.strategies);
    ret.append(" client version= ").append(this.clientVersion);
    return ret.toString();
  }

  /**
   * Serialization.
   * 
   * @param out Java serialized object output stream.
   * @throws IOException
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // Every serialized field is put by name and must match a declared field. A field left out here
    // is written with its default value.
    ObjectOutputStream.PutField fieldsAsOf03032008 = out.putFields();
    fieldsAsOf03032008.put("debugPort", this.debugPort);
    fieldsAsOf03032008.put("dispatchOnly", this.dispatchOnly);
    fieldsAsOf03032008.put("logLevel", this.logLevel);
    fieldsAsOf03032008.put("minSizeForCompression", this.minSizeForCompression);
    fieldsAsOf03032008.put("reportLoggingToFrontend", this.reportLoggingToFrontend);
    fieldsAsOf03032008.put("strategiesName", this.strategiesName);
    fieldsAsOf03032008.put("clientVersion", this.clientVersion);
    out.writeFields();
  }

  /**
   * Default deserialization.
   * 
   * @param in Java serialized object input stream.
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Restores fields by name. Field initializers do not run during deserialization, so fields
    // missing from the stream end up 0, false or null.
    in.defaultReadObject();
  }
}
