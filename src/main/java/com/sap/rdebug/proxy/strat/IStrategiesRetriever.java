package com.sap.rdebug.proxy.strat;

/**
 * Interface to retrieve strategies, which can be externalized as well.
 *
 */
public interface IStrategiesRetriever {

    /**
     * Method to look for the strategies based on the provided class name.
     *
     * @param className class name string
     * @return strategies
     */
    AbstractInfoCollectionStrategies findStrategies(String className);



}
