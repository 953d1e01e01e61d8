/*
 * Untyped consumer side of a queue: remove objects, add or drop a listener, query emptiness, size
 * and validity.
 */
package com.sap.rdebug.proxy;

public interface IReadQueue {

	public abstract Object removeFromQueue();

	public abstract void registerListener(IQueueListener listener);

	public abstract void unregisterCurrentListener();

	public abstract boolean isEmpty();

	public abstract int getSize();

	public abstract boolean isValid();

}
