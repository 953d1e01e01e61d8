package com.sap.rdebug.proxy.strat;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.tc.logging.Location;

import java.io.IOException;

/**
 * Abstract Tag object allowing the provisioning of strategies by the debuggee.
 * Implement this to provide concrete strategy objects that correlate to required processing
 * for certain debuggee types.
 * Ensure that implementations are named, as well as the having an accessible default constructor,
 * as these are the requirements for use with the strategy retriever.
 */
public abstract class AbstractInfoCollectionStrategies {

    /**
     * Trace
     */
    private static final Location TRACE = Location.getLocation(AbstractInfoCollectionStrategies.class);

    /**
     * The JDWP Handshake Header
     */
    private static final byte[] JDWP_HANDSHAKE = "JDWP-Handshake".getBytes();

    /**
     * Retrieve the default tag, which provides no strategies, but does an
     * empty JDWP Handshake on the request channel.
     *
     * @return default strategies
     */
    public static AbstractInfoCollectionStrategies getDefaultStrategies() {
        // Each call builds a new instance, so each caller gets its own pendingStrategies list.
        return new DefaultStrategies();
    }

    /**
     * Set the strategies retriever to use.
     * Only one instance of a strategies retriever is supported.
     *
     * @param strategiesRetriever the strategies retriever
     */
    public static synchronized void setStrategiesRetriever(IStrategiesRetriever strategiesRetriever) {
        // This replaces the retriever for every later getStrategies call. Passing null makes later
        // getStrategies calls throw NullPointerException.
        stratRetriever = strategiesRetriever;
    }
    
    /**
     * This still returns the built-in reflection retriever after setStrategiesRetriever has
     * replaced it, so a custom retriever can delegate to it or put it back.
     */
    public static IStrategiesRetriever getDefaultStrategiesRetriever() {
        return defaultStratRetriever; 
    }
    /**
     * Retrieve the strategy for the object's class name provided in the request.
     * Internal buffering or caching is not supported in this implementation.
     *
     * @param className the class name of the object
     * @return strategies to use for the specified type
     */
    public static synchronized AbstractInfoCollectionStrategies getStrategies(String className) {
        // Nothing is cached here. With the default retriever, every call loads the class and
        // creates a new instance, and the result may be null.
        return stratRetriever.findStrategies(className);
    }

    /**
     * If a required strategy has been defined for the specified packet, this will be returned.
     * If no strategy is required, <code>null</code> will be returned.
     * @param request the received request
     * @return strategy to execute, or null
     */
    public abstract IInfoCollectionStrategy getStrategy(IJDWPPacket request);

    /**
     * Optional method to allow the implementation to retrieve certain debugger-specific
     * information from the debugger packet.
     *
     * @param pDebuggerPacket the debugger command to implement
     */
    public abstract void notifyDebuggerPacket(IJDWPPacket pDebuggerPacket);


    /**
     * Allows the underlying PDI to inject a request channel into the proxy connectivity,
     * from which strategies can obtain an input and output stream to use for
     * sending and receiving commands for information collection.
     * @param pRequestChannel the request channel
     * @throws java.io.IOException if an error is reached
     *
     */
    public abstract void setRequestChannel(IInfoCollectionRequestChannel pRequestChannel) throws IOException;

    /**
     * Get the null strategy to assign and use in order
     * to execute no-ops
     * @return the default or null strategy
     */
    protected IInfoCollectionStrategy getNullStrategy() {
        // Each call returns a new no-op strategy with priority 0.
        return AbstractInfoCollectionStrategy.getDefaultStrategy();
    }


    /**
     * Class object supporting pending strategies
     */
    protected transient PendingStrategies pendingStrategies = new PendingStrategies(10);


    private static class DefaultStrategies extends AbstractInfoCollectionStrategies {

        /**
         * Do absolutely nothing here...
         *
         * @param pDebuggerPacket ignored
         */
        public void notifyDebuggerPacket(IJDWPPacket pDebuggerPacket) {

        }

        /**
         * Doesn't provide a strategy at all for an object type
         *
         * @param request ignored
         * @return null
         */
        public IInfoCollectionStrategy getStrategy(IJDWPPacket request) {
            // Null means no strategy is required for this request.
            return null;
        }

        /**
         * Use the request channel for an intial handshake.
         *
         * @param pRequestChannel the request channel
         * @throws IOException if an error occurs
         */
        public void setRequestChannel(IInfoCollectionRequestChannel pRequestChannel) throws IOException {
            // The handshake runs on its own thread, so this method returns without waiting for the
            // peer. IO failures are only traced and never reach the caller.
            new PerformInfoCollectorHandshake(pRequestChannel).start();
        }


        private class PerformInfoCollectorHandshake extends Thread {

            private final IInfoCollectionRequestChannel requestChannel;

            private PerformInfoCollectorHandshake(IInfoCollectionRequestChannel pRequestChannel) {
                super("PerformCollectorHandshake");
                this.requestChannel = pRequestChannel;
                // As a daemon, a handshake blocked on a silent peer does not keep the JVM alive.
                setDaemon(true);
            }

            public void run() {
                try {
                    TRACE.debugT("Writing Handshake");
                    // This writes the 14 bytes of "JDWP-Handshake" and then expects a reply of the
                    // same length.
                    requestChannel.getInfoCollectorOutputStream().write(JDWP_HANDSHAKE);
                    requestChannel.getInfoCollectorOutputStream().flush();
                    byte[] bs = new byte[JDWP_HANDSHAKE.length];
                    // The bytes read are only traced. Nothing checks them against the sent header.
                    requestChannel.getInfoCollectorInputStream().read(bs);
                    TRACE.debugT("Reading Handshake: " + new String(bs));
                    // Both streams are closed once the handshake completes, so the default
                    // strategies use the channel for nothing else.
                    requestChannel.getInfoCollectorInputStream().close();
                    requestChannel.getInfoCollectorOutputStream().close();
                } catch (IOException ex) {
                    TRACE.traceThrowableT(500, "Unexpected IO Problem for Dummy Handshake", ex);
                }
            }
        }
    }

    // ==========================================
    //          DEFAULT STRATEGY RETRIEVAL
    // ==========================================

	private static class DefaultStrategiesRetriever implements IStrategiesRetriever { 		
		   /**
		    * A null or empty name returns null without trying to load anything.
		    */
		   public AbstractInfoCollectionStrategies findStrategies(String className) {
		        AbstractInfoCollectionStrategies strategies = null;
		        if (className != null && !className.equals("")) {
		            ClassLoader thisLoader = null;
		            try {
		                // If the security manager refuses access, thisLoader stays null and the
		                // single-argument Class.forName below is used instead.
		                thisLoader = this.getClass().getClassLoader();
		            } catch (SecurityException ex) {
		                TRACE.catching("Security Manager does not allow use of classloader", ex);
		            }
		            try {
		                Class implementation;
		                if (thisLoader != null) {
		                    // Passing true runs the class's static initializers during lookup.
		                    implementation = Class.forName(className, true, thisLoader);
		                } else {
		                    implementation = Class.forName(className);
		                }
		                // The class needs an accessible no-arg constructor. A class that is not a
		                // subclass of AbstractInfoCollectionStrategies raises ClassCastException,
		                // which is not caught here.
		                strategies = (AbstractInfoCollectionStrategies)implementation.newInstance();
		            } catch (ClassNotFoundException ex) {
		                TRACE.catching("Class not defined", ex);
		            } catch (LinkageError err) {
		                TRACE.catching("Class cannot be resolved", err);
		            } catch (InstantiationException ex) {
		                TRACE.catching("Class cannot be instantiated", ex);
		            } catch (IllegalAccessException ex) {
		                TRACE.catching("Class not be accessed", ex);
		            }
		            // Every caught failure is traced and ends as a null result.
		            return strategies;
		        }
		        return null;
		    }
		}
    /**
     * This must stay above stratRetriever. Static fields initialize in textual order, and
     * otherwise stratRetriever would copy a null.
     */
    private static IStrategiesRetriever defaultStratRetriever = new DefaultStrategiesRetriever();
    private static IStrategiesRetriever stratRetriever = defaultStratRetriever;

}
