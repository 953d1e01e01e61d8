package com.sap.rdebug.proxy;

import java.io.IOException;

/**
 * Chooses the server connector for each outgoing message and may throw IOException.
 */
public interface IConnectionDispatcher {

	/**
	 * Return the connector of the next server for outgoing packets processing
	 * @param token Token of the actual message.
	 * @return connector of the next server
	 */
	public JDWPConnector getNextServerConnector(String token) throws IOException;

}
