/*
 * Entry point of the backend debug proxy. main parses the options into Arguments and exits with
 * status 2 if the log configuration or kernel properties file is unreadable. It then loads the
 * properties, logs the start arguments and system properties, installs a StrategyRetriever, and
 * runs the accept loop on its own thread. run binds a dispatching service, builds an engine
 * evaluator, and for each incoming connector re-reads the properties and starts a ServerProxy on
 * its own daemon thread. shutdown sets the stopped flag on the static instance, closes the service
 * and reports the stop to the evaluator.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.Version;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.tc.logging.Location;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BackendJ2EE implements Runnable {

   private static final Location TRACE = Location.getLocation(BackendJ2EE.class);

   /**
    * Counter used only to number session thread groups and threads; it is incremented before use,
    * so the first session is 1.
    */
   private static int debugSessionId = 0;
   /**
    * Set by main; shutdown dereferences it, so shutdown needs main to have built it first.
    */
   private static BackendJ2EE backendRouter = null;

   public static void main(String []args) {
      Arguments ar = null;

      try {
         ar = new Arguments(args);
      } catch(ProxyException ex) {
         ex.printStackTrace();
         System.exit(2);
      }

      backendRouter = new BackendJ2EE(ar);

      try {
         // Must succeed before run, which reads listenPort and backendProps; on failure main
         // returns without dispatching.
         backendRouter.readProperties();
      } catch(IOException ex) {
         TRACE.catching("Properties cannot be read",ex);
         return;
      }

      // Joins the arguments with a trailing space each, e.g. {"-logConfig","a.props"} gives
      // "-logConfig a.props ".
      StringBuffer startArgs = new StringBuffer();
      for(int i=0; i < args.length; i++) {
         startArgs.append(args[i]).append(" ");
      }

      Set systemProperties = System.getProperties().entrySet();
      TRACE.infoT("--------------------------------------------------------------------------------");
      TRACE.infoT("Proxy started with parameters:");
      TRACE.infoT("Start args ="+startArgs.toString());
      TRACE.infoT("System properties:");
      Iterator i = systemProperties.iterator();
      while(i.hasNext()) {
         Map.Entry entry = (Map.Entry) i.next();
         TRACE.infoT("\t"+entry.getKey() + "= "+entry.getValue());
      }
      TRACE.infoT("--------------------------------------------------------------------------------");

      // Gets the properties object loaded here; later readProperties calls assign a new object to
      // backendProps, and this retriever keeps the first one.
      StrategyRetriever stratRetriever = new StrategyRetriever(backendRouter.backendProps);
      AbstractInfoCollectionStrategies.setStrategiesRetriever(stratRetriever);
      // run executes on the calling thread, so main returns only when the dispatch loop ends.
      backendRouter.run();
   }

   public static void shutdown() {
      TRACE.infoT("Shutdown initiated");
      backendRouter.stop();
   }

   private int listenPort     = 0;
   /**
    * The port actually bound; stop closes this one, since listenPort can change on each re-read.
    */
   private int servingPort    = 0;
   private boolean dispatchOnly = true;
   private final Arguments startArguments;
   private IBackendProperties backendProps = null;
   /**
    * Volatile because shutdown writes it from another thread while the loop reads it.
    */
   private volatile boolean stopped = false;
   /**
    * Volatile so stop, called from another thread, sees the evaluator run created.
    */
   private volatile IJ2EEPropertiesEvaluator evaluator = null;


   private BackendJ2EE(Arguments args) {
      startArguments = args;
   }

   public void run() {
      try {
         // listenPort is read again for every connection; the service stays on the port it started on
         servingPort = listenPort;
         IConnectionDispatcher connectionDispatcher = SocketConnectionFactory.startDispatchingService(servingPort);

         TRACE.infoT("Start dispatching");
         Trace.PROXY_CAT.infoT(TRACE,"Start backend proxy dispatching. Proxy version "+Version.VERSION);

         // evaluate engine info once per proxy restart
         String msHost = backendProps.getProperty("ms.host");
         String msPortS = backendProps.getProperty("ms.port");

         // Stays -1 when ms.port is absent or not a number; e.g. "abc" is logged and -1 is used.
         int msPort = -1;
         try {
            if (msPortS != null) {
               msPort = Integer.parseInt(msPortS);
            }
         } catch (NumberFormatException ex) {
            TRACE.catching("Illegal value maintained for messageserver port", ex);
         }

         // May return null; that case is handled below and passed on to each ServerProxy.
         evaluator = StartupPropsEvaluatorFactory.getNewEvaluator(msHost, msPort);

         // trace engine data
         if (evaluator != null) {
            evaluator.traceEngineData(TRACE);
            evaluator.reportRunning();
            evaluator.reportListenPort(listenPort);
         } else {
            Trace.PROXY_CAT.infoT(TRACE,"Engine properties could not be evaluated");
         }

         while(!stopped) {
            JDWPConnector nextRequest = null;
            try {
               nextRequest = connectionDispatcher.getNextServerConnector("SPL");
               // A failure here is caught by the generic handler below, which stops the connector
               // just taken.
               readProperties();
               ServerProxy nextServerProxy =  new ServerProxy(nextRequest,backendProps, evaluator);
               nextServerProxy.setDispatchOnly(dispatchOnly);
               TRACE.infoT("New Server started with: " + nextServerProxy.toString());
               // Incremented before naming, so the names read "Debug Session: 1", "Debug Session:
               // 2", and so on.
               debugSessionId++;
               ThreadGroup proxyGroup = new ThreadGroup("Debug Session: "+debugSessionId);
               // Daemon group and thread keep open sessions from holding the JVM alive.
               proxyGroup.setDaemon(true);
               Thread proxyThread = new Thread(proxyGroup, nextServerProxy,"Remote debug server proxy main: "+debugSessionId);
               proxyThread.setDaemon(true);
               proxyThread.start();
            } catch(SocketException ex) {
               // Stopping the service makes a pending accept fail; that failure is not logged once
               // stopped is set, and the loop condition then ends dispatching.
               if (!stopped) {
                  TRACE.traceThrowableT(500,BackendJ2EE.class+": Error while dispatching",ex);
               }
            }catch(Exception ex) {
               TRACE.traceThrowableT(500,BackendJ2EE.class+": Error while dispatching",ex);
               // Non-null means a connector was taken but setting up its proxy failed.
               if (nextRequest != null) {
                  nextRequest.stop();
               }
            }
         }
      } catch(IOException ex) {
         // Reached when the dispatching service cannot be started; run then returns.
         TRACE.traceThrowableT(500,BackendJ2EE.class+": Error in Main",ex);
      }
   }

   private void stop() {
      stopped = true;
      try {
         SocketConnectionFactory.stopDispatchingService(servingPort);
      } catch(IOException ex) {
         TRACE.traceThrowableT(500,BackendJ2EE.class+": Error in Main",ex);
      }

      if (evaluator != null) {
         evaluator.reportStopped();
      }

   }

   private void readProperties() throws IOException {
      IBackendProperties props = BackendPropertyFactory.getKernelProperties(startArguments.getKernelPropsFile());
      BackendPropertyFactory.configureLogging(startArguments.getLogConfigFile());
      // The listen port is required; a missing or non-numeric value throws NumberFormatException.
      listenPort = Integer.parseInt(props.getProperty("debugproxy.listenport"));
      // Assigned only after the port parses, so a failed read leaves the previous properties in
      // place.
      backendProps = props;
   }

   /**
    * Resolves the two file options, defaulting to ./cfg/kernel/ under the working directory, and
    * rejects unreadable files at construction.
    */
   private static class Arguments {
      private static final String LOG_CONFIG_FILE_PARAM    = "-logConfig";
      private static final String KERNEL_PROPS_FILE_PARAM  = "-kernelProperties";
      private static final String FILE_SEPARATOR           = System.getProperty("file.separator");
      private static final String KERNEL_PROPS_PATH        = "."+FILE_SEPARATOR+"cfg"+FILE_SEPARATOR+"kernel"+FILE_SEPARATOR;
      private static final String KERNEL_PROPS             = KERNEL_PROPS_PATH+"backend.properties";
      private static final String KERNEL_LOGGING_PROPS     = KERNEL_PROPS_PATH+"logging.properties";

      private File logConfigFile = null;
      private File kernelPropsFile = null;

      Arguments(String []args) throws ProxyException {
         String logConfig   = null;
         String kernelProps = null;

         // A later occurrence of a flag overrides an earlier one; a flag given last has no value
         // and falls back to the default.
         for(int i=0; i < args.length; i++) {
            if (args[i].equals(LOG_CONFIG_FILE_PARAM)) {
               logConfig = getNextValue(i+1,args);
            }else if (args[i].equals(KERNEL_PROPS_FILE_PARAM)) {
               kernelProps = getNextValue(i+1,args);
            }
         }

         if (logConfig == null) { logConfig = KERNEL_LOGGING_PROPS; }

         logConfigFile = new File(logConfig);
         if (!logConfigFile.exists() || !logConfigFile.canRead()) {
            throw new ProxyException("The log configuration '" +logConfigFile+"' does not exist or cannot be accessed");
         }

         if (kernelProps == null) { kernelProps = KERNEL_PROPS; }
         kernelPropsFile = new File(kernelProps);

         if (!kernelPropsFile.exists() || !kernelPropsFile.canRead()) {
            throw new ProxyException("The kernel properties '" +kernelPropsFile+"' do not exist or cannot be accessed");
         }
      }

      File getKernelPropsFile() {
         return kernelPropsFile;
      }

      File getLogConfigFile() {
         return logConfigFile;
      }

      /**
       * Returns null when the flag is the last argument.
       */
      private String getNextValue(int nextIndex, String []args) {
         if (nextIndex >= args.length) {
            return null;
         }
         return args[nextIndex];
      }
   }
}
