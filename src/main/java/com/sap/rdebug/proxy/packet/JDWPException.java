/*
 * A checked exception for JDWP-related failures; its four constructors simply pass the optional
 * message and cause on to Exception.
 */
package com.sap.rdebug.proxy.packet;

/**
 * Specific exception for all JDWP related problems.
 */
public class JDWPException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = -1814934816905969228L;

	public JDWPException() {
	}

	public JDWPException(String message) {
		super(message);
	}

	public JDWPException(String message, Throwable cause) {
		super(message, cause);
	}

	public JDWPException(Throwable cause) {
		super(cause);
	}

}
