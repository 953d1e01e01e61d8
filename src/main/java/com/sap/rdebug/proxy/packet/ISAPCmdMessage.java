package com.sap.rdebug.proxy.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * A message command carrying a text and its severity.
 */
public interface ISAPCmdMessage extends ISAPCmd {
	/**
	 * Callback for received message commands.
	 */
	interface Listener {
		/**
		 * Called when a message was received.
		 * @param severity the severity for the message
		 * @param messages the text for the message to display to
		 * the user.
		 */
		public void messageReceived(Severity severity, String messages);
	}
	/**
	 * The severities of the SAP-messages.
	 */
	final class Severity {
		/**
		 * Must stay declared before the constants: static fields initialize in textual order, and
		 * each Severity constructor registers itself in this map.
		 */
		static private final Map INSTANCES = new HashMap();
		
		static final Severity getInstance(byte severity) {
			return (Severity) INSTANCES.get(new Byte(severity));
		}
		
		
		public final static Severity ERROR = new Severity((byte)0x00, "Error");
		public final static Severity WARNING = new Severity((byte)0x01, "Warning");
		public final static Severity INFO = new Severity((byte)0x02, "Info");
		public final static Severity DEBUG = new Severity((byte)0x03, "Debug");
		
		private final byte severity;
		private final String name;
		
		private Severity(byte severity, String name) {
			this.severity = severity;
			this.name = name;
			INSTANCES.put(new Byte(severity), this);
		}
		
		/**
		 * @return the severity as read from the command.
		 */
		public byte getSeverity() {
			return this.severity;
		}
		
		/**
		 * @return the name of the severity.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * @return the message for the severity.
	 */
	public String getMessage();
	/**
	 * @return one of the values as defined in the class.
	 */
	public Severity getSeverity();

}
