/*
 * Untyped producer side of a queue: put objects, check validity.
 */
package com.sap.rdebug.proxy;

public interface IWriteQueue {

	public void putToQueue(Object anObject);

	public boolean isValid();

}
