package com.sap.rdebug.proxy.strat;

/**
 * This interface serves as the common parent (tagging) interface for all strategies configuration types
 */
public interface IStrategiesConfiguration {

}
