package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

import java.util.Map;

/**
 * Allows strategies defined by any PDI to allow certain request packets to
 * be cached and interpreted using strategies.
 * <br><br>
 * A strategy is a means of assessing configuration, state or dynamic type information in the debuggee,
 * when a JDWP-standards only approach does not suffice. <br>
 * An Info Collection Strategy is a set of JDWP data (an info collection packet set) and accompanying
 * actions for interpretation in order to perform a set of manipulations on the stored data. <br>
 * <br>
 * Note that the implementation of the strategy should itself handle the routines for potentially caching
 * the strategy results and updating the caches before it leaves the method.
 */
public interface IInfoCollectionStrategy extends Comparable {

    /**
     * Collect information on cacheable info collection packets and set up the processing and caching update for the cached data objects.
     * @throws Exception on any type of exception
     */
    void collect() throws Exception;

    /**
     * Indicates if this strategy requires data to be passed back to the debugger front end, or whether
     * the associated data is sufficient to implement all processing in the local cache.
     * Default implementations of this method must be <code>true</code>.
     * Technical/passive strategies return <code>false</code>.
     *
     * @return <code>true</code> if some packets need to be flushed/installed int the debugger-front-End.
     */
    boolean isCacheInvalidating();

    /**
     * This method is used to determine whether a debugger packet contains commands, for which a cache/strategy should be installed.
     *
     * @param packet the debugger packet to validate
     * @return true if the packet should be used by the caching system
     */
    boolean collectForDebuggeePacket(IJDWPPacket packet);
    
    /**
     * Method to allow the strategy implementation to filter the collected packets.
     * This method allows the strategy to<ul>
     * <li>remove packets before the final flush to cache</li>
     * <li>&quot;correct&quot;, i.e. replace packets </li>
     * </ul>
     * The key of the map is an instance of {@link IJDWPPacket }, the value is an instance of
     * {@link com.sap.rdebug.proxy.packet.IJDWPReplyPacket }.
     * A re-adding of previously removed packets should be avoided. 
     */
    void filterCollectedPackets(Map collectedPairs);
    
}
