package com.sap.rdebug.proxy.packet;

import com.sap.rdebug.proxy.IVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A default implementation of the {@link IVersion} interface.
 */
public class Version implements IVersion
{
  /**
   * The current version of the JDWP proxy
   */
  public final static IVersion VERSION = new Version(7, 10, 0, 3);

  /**
   * The major version.
   *
   * @serial
   */
  private int major;

  /**
   * The minor version.
   *
   * @serial
   */
  private int minor;

  /**
   * The micro version.
   *
   * @serial
   */
  private int micro;

  /**
   * The qualifier.
   *
   * @serial
   */
  private int qualifier;

  /**
   * An UID to specify compatibility of serialized objects.
   */
  private static final long serialVersionUID = -1915362774474540897L;

  /**
   * Creates a version specified by the major, minor, micro and qualifier values.
   *
   * @param majorVersion  The major value.
   * @param minorVersion  The minor value
   * @param microVersion  The micro value.
   * @param qualifier     The qualifier. It is of type int.
   */
  private Version(int majorVersion, int minorVersion, int microVersion, int qualifier)
  {
    // Every part must be non-negative, so the subtractions in compareTo stay within int range for
    // values that passed these checks.
    if( majorVersion < 0 )
    {
        throw new IllegalArgumentException("Major version must be >= 0");
    }
    if( minorVersion < 0 )
    {
        throw new IllegalArgumentException("Minor version must be >= 0");
    }
    if( microVersion < 0 )
    {
        throw new IllegalArgumentException("Micro version must be >= 0");
    }
    if( qualifier < 0 )
    {
        throw new IllegalArgumentException("Qualifier must be >= 0");
    }

    this.major = majorVersion;
    this.minor = minorVersion;
    this.micro = microVersion;
    this.qualifier = qualifier;
  }


  /**
   * Returns the major value of this version identifier.
   *
   * @return The major value.
   */
  public int getMajor()
  {
    return major;
  }

  /**
   * Returns the minor value of this version identifier.
   *
   * @return The minor value.
   */
  public int getMinor()
  {
    return minor;
  }

  /**
   * Returns the micro value of this version identifier.
   *
   * @return The micro value.
   */
  public int getMicro()
  {
    return micro;
  }

  /**
   * Returns the qualifier value of this version identifier.
   *
   * @return The qualifier value.
   */
  public int getQualifier()
  {
    return qualifier;
  }

  public boolean equalsRelease(IVersion anotherVersion)
  {
    if (null == anotherVersion) {
      return false;
    }
    return this.major == anotherVersion.getMajor() && this.minor == anotherVersion.getMinor();
  }

  /**
   * Compares this version identifier to another version identifier.
   *
   * @param anotherVersion
   *            The version identifier to be compared.
   * @return  A negative integer, zero, or a positive integer depending on whether
   * the <code>anotherVersion</code> is less than, equal to, or greater than this versionIdentifier object.
   */
  public int compareTo(IVersion anotherVersion)
  {
    if( this.major != anotherVersion.getMajor() )
    {
      return this.major - anotherVersion.getMajor();
    }
    else if( this.minor != anotherVersion.getMinor() )
    {
      return this.minor - anotherVersion.getMinor();
    }
    else if( this.micro != anotherVersion.getMicro() )
    {
      return this.micro - anotherVersion.getMicro();
    }
    else
    {
      return this.qualifier - anotherVersion.getQualifier();
    }
  }

  /******************************************************************************************************************
   * From class java.lang.Object
   *****************************************************************************************************************/

  @Override
  public boolean equals(Object o)
  {
    if(o == null) return false;
    // Any IVersion with the same four values is equal, not only Version instances.
    if(!(o instanceof IVersion)) return false;
    IVersion anotherVersion = (IVersion)o;
    if( this.major == anotherVersion.getMajor() &&
        this.minor == anotherVersion.getMinor() &&
        this.micro == anotherVersion.getMicro() &&
        this.qualifier == anotherVersion.getQualifier() )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode() {
    int ret = 17;

    ret += this.major * 37;
    ret += this.minor * 37;
    ret += this.micro * 37;
    ret += this.qualifier * 37;

     return ret;  //$JL-CNC$ The coding of equals() ensures that identical objects have the same hashCode
  }

  /**
   * Returns a string representation of this version identifier.
   *
   * @return This version identifier as a string.
   */
  @Override
  public String toString()
  {
      StringBuilder ret = new StringBuilder();

      ret.append(this.major).append(".");
      ret.append(this.minor).append(".");
      ret.append(this.micro).append(".");
      ret.append(this.qualifier);

      return ret.toString();
  }

  /**
   * Writes a Version object to an ObjectOutputStream.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
      // The stream holds exactly four ints in this order, and readObject must read them in the
      // same order.
      out.writeInt(major);
      out.writeInt(minor);
      out.writeInt(micro);
      out.writeInt(qualifier);
  }

  /**
   * Reads an Version object from an ObjectInputStream.
   */
  private void readObject(ObjectInputStream in) throws IOException,
                              ClassNotFoundException
  {
      major = in.readInt();
      minor = in.readInt();
      micro = in.readInt();
      qualifier = in.readInt();
  }
}
