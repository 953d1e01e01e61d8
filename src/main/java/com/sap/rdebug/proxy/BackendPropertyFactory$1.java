/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.sap.rdebug.proxy;

class BackendPropertyFactory$1
{
}
