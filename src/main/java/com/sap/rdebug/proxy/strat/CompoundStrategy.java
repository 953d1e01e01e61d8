package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is an internal implementation of a compound strategy.
 * If executes a set of strategies in order.
 */
public class CompoundStrategy extends AbstractInfoCollectionStrategy {

    /**
     * Priority for all compound strategies.
     */
    private static final int PRIORITY = 10;
    /**
     * Strategies run in insertion order, not priority order.
     */
    private final List<IInfoCollectionStrategy> strategies;

    /**
     * Constructor allowing the definition of the first strategy to use.
     *
     * @param firstStrategy the first strategy to use
     */
    public CompoundStrategy(IInfoCollectionStrategy firstStrategy) {
        super(PRIORITY);
        // The capacity of 2 fits the usual case of a first strategy plus one duplicate.
        strategies = new ArrayList<IInfoCollectionStrategy>(2);
        // super(PRIORITY) has already run by the time this check throws.
        if (firstStrategy == null) {
            throw new IllegalArgumentException("The first strategy must not be null");
        }
        strategies.add(firstStrategy);
    }

    /**
     * Iterates over all strategies, invoking collect
     * @throws Exception if any exception occurs
     */
    public void collect() throws Exception {
        // The first exception stops the loop, so later strategies never collect.
        for (IInfoCollectionStrategy strategy : strategies) {
            strategy.collect();
        }
    }

    /**
     * By default a compound strategy does not allow passing
     * packets for installation. Still, this can be overridden
     * in extending classes.
     * @param packet the packet to validate
     * @return always  <code>false</code>
     */
    public boolean collectForDebuggeePacket(IJDWPPacket packet) {
        // Child strategies are not consulted here.
        return false;
    }

    /**
     * Filter output through all configured strategies.
     *
     * @param collectedPairs map of pairs of requests & replies to filter
     */
    public void filterCollectedPackets(Map collectedPairs) {
        // This strategy's own removals run first, then each child filters the map the previous one
        // left behind.
        super.filterCollectedPackets(collectedPairs);
        for (IInfoCollectionStrategy strategy : strategies) {
            strategy.filterCollectedPackets(collectedPairs);
        }
    }

    /**
     * Implements logical OR of all assigned strategies.
     * @return <code>true</code> if at least one strategy returns <code>true</code>
     */
    public boolean isCacheInvalidating() {
        // The constructor guarantees at least one child, so false means every child returned
        // false.
        for (IInfoCollectionStrategy strategy : strategies) {
             if (strategy.isCacheInvalidating()) {
                  return true;
             }
        }
        return false;
    }

    /**
     * Add strategy to execute
     *
     * @param strategy the strategy to add
     */
    public void addStrategy(IInfoCollectionStrategy strategy) {
        // There is no null check here. A null entry makes collect throw NullPointerException.
        strategies.add(strategy);
    }


}
