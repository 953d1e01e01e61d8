package com.sap.rdebug.proxy.strat;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Channel providing the streams used by info collection strategies.
 */
public interface IInfoCollectionRequestChannel {


    /**
     * Get the input which the collection strategy can use to read from the collection stream.
     *
     * @return input stream instance
     */
    InputStream getInfoCollectorInputStream();

    /**
     * Get the output which the collection strategy can use to write to the collection stream.
     *
     * @return output stream instance
     */
    OutputStream getInfoCollectorOutputStream();
}
