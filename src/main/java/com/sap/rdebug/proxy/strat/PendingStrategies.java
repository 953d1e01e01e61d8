/*
 * Keeps info-collection strategies waiting for a debuggee packet they apply to, and hands each one
 * out at most once. Strategies are queued by addStrategy, and checkPacketForStrategy later scans
 * the queue for one packet, removing every strategy that matches it. One match is returned as it
 * is, several are merged into a CompoundStrategy, and no match gives null.
 */
package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.Trace;
import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Iterator;

public class PendingStrategies {

    /**
     * Trace
     */
    private static final Location TRACE = Location.getLocation(PendingStrategies.class);
    /**
     * ArrayList containing all strategies awaiting install back
     */
    private ArrayList pendingStrategies;


    /**
     * initialSize only sets the starting capacity, so more strategies than that can still be
     * added.
     */
    public PendingStrategies(int initialSize) {
        this.pendingStrategies = new ArrayList(initialSize);
    }

    public void addStrategy(IInfoCollectionStrategy strategy) {
        pendingStrategies.add(strategy);
    }

    /**
     * The whole list is scanned rather than stopping at the first match, so every matching
     * strategy is removed and none stays pending.
     */
    public IInfoCollectionStrategy checkPacketForStrategy(IJDWPPacket packet) {
        IInfoCollectionStrategy strategy = null;
        for (Iterator i = pendingStrategies.iterator(); i.hasNext();) {
            IInfoCollectionStrategy test = (IInfoCollectionStrategy)i.next();
            if (test.collectForDebuggeePacket(packet)) {
                i.remove();
                // found matching strategy!
                // remove & amend
                if (strategy == null) {
                    // first
                    strategy = test;
                    if (TRACE.beDebug()) {
                        TRACE.debugT("Pending strategy: " + strategy + " found for packet: " + packet);
                    }
                } else {
                    // When the first match is itself a CompoundStrategy, later matches are
                    // appended to that same object instead of being wrapped again.
                    if (strategy instanceof CompoundStrategy) {
                        Trace.PROXY_CAT.warningT(TRACE,"Duplicate pending strategies found for packet" + packet);
                        ((CompoundStrategy)strategy).addStrategy(test);
                    } else {
                        Trace.PROXY_CAT.warningT(TRACE,"Duplicate pending strategies found for packet" + packet);
                        // Wrapping keeps list order for collect, so matches A then B become a
                        // CompoundStrategy running A, then B.
                        strategy = new CompoundStrategy(strategy);
                        ((CompoundStrategy)strategy).addStrategy(test);
                    }
                }
            }
        }
        return strategy;
    }


}
