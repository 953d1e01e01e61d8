package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.IJDWPReplyPacket;
import com.sap.rdebug.proxy.packet.JDWP;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Convenient abstract implementation of info collection strategy.
 * Allows the basic strategy implementations to extend a base implementation.
 * Note that the {@link IInfoCollectionStrategy#filterCollectedPackets(java.util.Map)} implementation
 * immediately removes all entries that are considered non-cacheable or invalidating.
 */
public abstract class AbstractInfoCollectionStrategy implements IInfoCollectionStrategy {

    /**
     * Performs the collection of this strategy.
     */
    public abstract void collect() throws Exception;


    /**
     * default implementation - returns false
     * @param packet the packet to test
     * @return whether it should be collected.
     */
    public boolean collectForDebuggeePacket(IJDWPPacket packet) {
        // By default a strategy never asks to be installed for a debuggee packet.
        return false;
    }

    /**
     * Assume all passed data is cache-invalidating.
     * @return always <code>true</code>
     */
    public boolean isCacheInvalidating() {
        // The conservative default treats collected data as needing to go back to the front end.
        return true;
    }

    /**
     * The default implementation removes the non-cacheable packets before
     * they are passed up the strategy stack. Overriding implementations
     * should call this super implementation.
     * @param collectedPairs the cookie->reply list
     */
    public void filterCollectedPackets(Map collectedPairs) {
        // Entries are removed through the iterator so that the loop avoids
        // ConcurrentModificationException.
        Iterator i = collectedPairs.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            IJDWPPacket requestPacket = (IJDWPPacket)e.getKey();
            IJDWPReplyPacket replyPacket = (IJDWPReplyPacket)e.getValue();
            if (isRemoveOfPacketRecommended(requestPacket, replyPacket)) {
                i.remove();
            }
        }
    }

    /**
     * Implementation of comparable. Orders strategies
     * by their priority.
     * @param pO the other strategy
     * @return the "dominance" of this, relative to the "supertype".
     */
    public final int compareTo(Object pO) {
        // The other object must be an AbstractInfoCollectionStrategy. For example, priorities 10
        // and 0 give 10, so a CompoundStrategy sorts after the null strategy in ascending order.
        AbstractInfoCollectionStrategy compStrat = (AbstractInfoCollectionStrategy)pO;
        return priority - compStrat.priority;
    }

    //==========================================
    //          UTILITY METHODS
    //==========================================

    /**
     * Decides whether a collected request/reply pair should be removed.
     * A successful reply is removed if its request command is non-cacheable;
     * an error reply is removed if its error code is an invalidating one.
     *
     * @param requestPacket the request packet
     * @param replyPacket the reply packet
     * @return whether the packet should be filtered out.
     */
    protected final boolean isRemoveOfPacketRecommended(IJDWPPacket requestPacket, IJDWPReplyPacket replyPacket) {
        // Zero means the reply carries no error.
        int errCode = replyPacket.getErrorCode();
        if (errCode == 0) {
            // binarySearch is only correct on sorted arrays, which the static block guarantees.
            return Arrays.binarySearch(NON_CACHEABLE_COMMANDS, requestPacket.getCommand()) >=0 ;
        } else {
            return Arrays.binarySearch(INVALIDATING_ERR_CODES, errCode) >= 0;
        }
    }

    //==========================================
    //          CONSTRUCTION INTERNALS
    //==========================================

    /**
     * Retrieves the Null strategy, which performs absolutely no operation.
     *
     * @return the default (null) strategy
     */
    public static IInfoCollectionStrategy getDefaultStrategy() {
        // Each call returns a new instance.
        return new NullCollectionStrategy();
    }

    /**
     * This constructor is hidden outside of inheriting classes
     * @param priority the strategy priority
     */
    protected AbstractInfoCollectionStrategy(int priority) {
        this.priority = priority;
    }

    private final int priority;

    /**
     * List of all error codes that identify an error
     * state in an existing cache object.
     */
    private static final int INVALIDATING_ERR_CODES[] = {
        22, 103, 113, 508, 21, 60, 507, 512, 102, 25, 30, 503, 504, 24,
        23, 50, 20, 12, 35, 506, 500, 10, 11, 65, 31, 41, 100, 13, 510, 509
    };

    /**
     * Non-cacheable commands that never pass up the strategy tree to preceding (more generic)
     * strategies.
     */
    private static final int NON_CACHEABLE_COMMANDS[] = {
        JDWP.getCommandPair((byte) 11, (byte) 12),
        JDWP.getCommandPair((byte) 11, (byte) 6)
    };
    
    static {
        // presort the arrays for binary search
        Arrays.sort(INVALIDATING_ERR_CODES);
        // The error codes are listed unsorted. This block runs at class initialization, before any
        // binarySearch can run.
        Arrays.sort(NON_CACHEABLE_COMMANDS);
    }

    /**
     * Null implementation of strategy interface.
     */
    private static class NullCollectionStrategy extends AbstractInfoCollectionStrategy {

         private NullCollectionStrategy() {
            // The null strategy has priority 0, the lowest value used in these files.
            super(0);
        }

        /**
         * Do absolutely nothing here...
         */
        public void collect() {
        }

       /**
         * Text Description
         * @return String
         */
        public String toString() {
            return "NullCollectionStrategy";
        }

    }

}
