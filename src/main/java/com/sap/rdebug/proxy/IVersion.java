/*
 * Version with major, minor, micro and qualifier numbers, serializable, ordered against other
 * versions, with a release-equality check.
 */
package com.sap.rdebug.proxy;

import java.io.Serializable;

public interface IVersion extends Serializable, Comparable<IVersion> {

	public abstract int getMajor();

	public abstract int getMinor();

	public abstract int getMicro();

	public abstract int getQualifier();

	public boolean equalsRelease(IVersion other);
}
