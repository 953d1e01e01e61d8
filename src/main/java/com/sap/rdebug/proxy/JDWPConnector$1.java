/*
 * Declares an empty package-private class in the proxy package with no members.
 */
package com.sap.rdebug.proxy;

class JDWPConnector$1
{
}
