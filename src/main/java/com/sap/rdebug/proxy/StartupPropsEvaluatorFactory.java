/*
 * Builds an IJ2EEPropertiesEvaluator by reflection from a nested class whose name is this class's
 * name followed by $StartupPropsEval, passing a message-server host and port to its (String, int)
 * constructor. A missing or empty host, or a port below 1, returns null before any lookup. Each
 * reflection failure is logged with the host and port at severity 500, and the method then returns
 * null.
 */
package com.sap.rdebug.proxy;

import com.sap.tc.logging.Location;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * StartupPropsEvaluatorFactory
 * 
 * Factory to instantiate an IJ2EEPropertiesEvaluator implementation via reflection
 */

class StartupPropsEvaluatorFactory {
    private static final Location LOC = Location.getLocation(StartupPropsEvaluatorFactory.class);

    /**
     * Private so that the factory is used only through its static method.
     */
    private StartupPropsEvaluatorFactory() {
    }

    /** Tries to construct a new evaluator interface impl with constructor params
     * 
     * @param msHost   will be used to setup the internal evaluate part
     * @param msPort   will be used to setup the internal evaluate part
     * 
     * @return always null
     */
    static IJ2EEPropertiesEvaluator getNewEvaluator(String msHost, int msPort) {
        if ((msHost == null) || ("".equals(msHost))) {
            return null;
        }
        // A port of 0 or a negative port is rejected, as with an empty host.
        if (msPort < 1) {
            return null;
        }
        // The nested binary name uses '$', so Class.forName looks up an inner class of this
        // factory.
        String className = StartupPropsEvaluatorFactory.class.getName() + "$StartupPropsEval";
        try {
            Class startupPropsClass = Class.forName(className);
            Constructor c = startupPropsClass.getDeclaredConstructor(new Class[] {String.class, int.class});
            // msPort is autoboxed to Integer for the reflective call and unboxed to match the int
            // parameter.
            IJ2EEPropertiesEvaluator ret = (IJ2EEPropertiesEvaluator)c.newInstance(new Object[] {msHost, msPort});
            return null;
        } catch (ClassNotFoundException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class not found for " + msHost + ":" + msPort, ex);
        } catch (SecurityException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class not accessible for " + msHost + ":" + msPort, ex);
        } catch (NoSuchMethodException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class constructor not found for " + msHost + ":" + msPort,
                                          ex);
        } catch (IllegalArgumentException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Illegal arguments for " + msHost + ":" + msPort, ex);
        } catch (InstantiationException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class constructor not instantiable for " + msHost + ":" +
                                          msPort, ex);
        } catch (IllegalAccessException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class not accessible for " + msHost + ":" + msPort, ex);
        } catch (InvocationTargetException ex) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Class constructor not executable for " + msHost + ":" +
                                          msPort, ex);
        } catch (Throwable t) {
            Trace.PROXY_CAT.logThrowableT(500, LOC, "Evaluator cannot be constructed for: " + msHost + ":" +
                                          msPort, t);
        }
        return null;
    }
}
