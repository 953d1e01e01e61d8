package com.sap.rdebug.proxy;

import java.util.EventListener;

/**
 * AbstractQueue calls added while holding its own monitor, after waking a consumer.
 */
public interface IQueueListener extends EventListener {

	/**
	 * This method is invoked if an object was added
	 * @param arg an added {@link Object}
	 */
    public void added( Object arg );
}
