package com.sap.rdebug.proxy;

/**
 * Declares no fields or methods; only the default constructor exists.
 */
public class HighPingProxy {
}
