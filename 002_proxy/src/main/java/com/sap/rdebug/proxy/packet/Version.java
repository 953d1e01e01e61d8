package com.sap.rdebug.proxy.packet;

import com.sap.rdebug.proxy.IVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Version of the proxy, consisting of major, minor, micro
 * and qualifier numbers.
 */
public class Version implements IVersion {

	/**
	 * The version of the proxy.
	 */
  static public final IVersion VERSION = new Version(7, 10, 0, 3);
	/**
	 * Fixed id; with the custom writeObject/readObject the stream holds just four ints.
	 */
	static private final long serialVersionUID = -1915362774474540897L;

  /**
   * Not final because readObject assigns them after construction.
   */
  private int major;
  private int minor;
  private int micro;
  private int qualifier;
  
  /**
   * The arguments are checked on being in the valid range (>= 0), otherwise an
   * exception is raised.
   * 
   * @param majorVersion the major component of the version string.
   * @param minorVersion the minor component of the version string.
   * @param microVersion the micro component of the version string.
   * @param qualifier the qualifier component of the version string.
   */
  private Version(int majorVersion, int minorVersion, int microVersion, int qualifier) {
    if (majorVersion < 0)
      throw new IllegalArgumentException("Major version must be >= 0");
    if (minorVersion < 0)
      throw new IllegalArgumentException("Minor version must be >= 0");
    if (microVersion < 0)
      throw new IllegalArgumentException("Micro version must be >= 0");
    if (qualifier < 0)
      throw new IllegalArgumentException("Qualifier must be >= 0");
    
    this.major = majorVersion;
    this.minor = minorVersion;
    this.micro = microVersion;
    this.qualifier = qualifier;
  }

  public int getMajor() {
    return this.major;
  }

  public int getMinor() {
    return this.minor;
  }

  public int getMicro() {
    return this.micro;
  }

  public int getQualifier() {
    return this.qualifier;
  }
  
  /**
   * Compares major and minor components of the version instances.
   * @param anotherVersion another version instance to compare.
   */
  public boolean equalsRelease(IVersion anotherVersion) {
    if (anotherVersion == null)
      return false;
    return this.major == anotherVersion.getMajor() && this.minor == anotherVersion.getMinor();
  }

  public int compareTo(IVersion anotherVersion) {
    if (this.major != anotherVersion.getMajor())
      return this.major - anotherVersion.getMajor();
    if (this.minor != anotherVersion.getMinor())
      return this.minor - anotherVersion.getMinor();
    if (this.micro != anotherVersion.getMicro())
      return this.micro - anotherVersion.getMicro();
    return this.qualifier - anotherVersion.getQualifier();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    // Any IVersion implementation with the same four components is equal, not only Version.
    if (!(obj instanceof IVersion))
      return false;
    IVersion anotherVersion = (IVersion) obj;
    return this.major == anotherVersion.getMajor() && this.minor == anotherVersion.getMinor()
      && this.micro == anotherVersion.getMicro() && this.qualifier == anotherVersion.getQualifier();
  }
  
  @Override
  public int hashCode() {
    int ret = 17;
    ret += this.major * 37;
    ret += this.minor * 37;
    ret += this.micro * 37;
    ret += this.qualifier * 37;
    return ret;
  }

  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append(this.major).append(".");
    ret.append(this.minor).append(".");
    ret.append(this.micro).append(".");
    ret.append(this.qualifier);
    return ret.toString();
  }
  

  /**
   * Writes the four components in order; readObject must read them back in exactly this order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(this.major);
    out.writeInt(this.minor);
    out.writeInt(this.micro);
    out.writeInt(this.qualifier);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    this.major = in.readInt();
    this.minor = in.readInt();
    this.micro = in.readInt();
    this.qualifier = in.readInt();   
  }
}
