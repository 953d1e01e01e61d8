package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.rdebug.proxy.strat.IStrategiesRetriever;
import com.sap.tc.logging.Location;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A retriever for strategies. It aggregates all locations, from which strategies can be retrieved. Eventually,
 * <ul>
 * <li>using parent for core VM classes</li>
 * <li>using other classes contained in the specified jars</li>
 * </ul>
 */
class StrategyRetriever implements IStrategiesRetriever
{
  /**
   * The Location
   */
  private static final Location LOC = Location.getLocation(StrategyRetriever.class);

  /**
   * E.g. own class loaders about jars in the class path
   */
  private final List<ClassLoader> jarLoaders;

  /**
   * Retriever of JVM core classes
   */
  private final IStrategiesRetriever parent;

  /**
   * Cache of found strategies
   */
  private final Map<String, Class<?>> foundClasses;

  /**
   * List of classes, which are not found. Negative Cache of results
   */
  private final Set<String> unknownClasses;

  /**
   * Constructors
   * @param props
   *          the properties define where other jars are located, for which strategies have to be found
   */
  StrategyRetriever(IBackendProperties props)
  {
    this.jarLoaders = new ArrayList<ClassLoader>(1);
    this.parent = AbstractInfoCollectionStrategies.getDefaultStrategiesRetriever();
    this.foundClasses = new HashMap<String, Class<?>>();
    this.unknownClasses = new HashSet<String>(1);

    // Each existing path gets its own loader, and list order is the search order in
    // findStrategies. A missing path is only logged, so a bad entry never makes construction fail.
    String[] jars = props.getPropertyList("debugproxy.strategies.jars");
    for (String jarName : jars) {
      File jar = new File(jarName);
      if (jar.exists()) {
        try {
          // The parent loader is this class's loader, so by standard delegation a name resolves
          // there before the jar is searched.
          ClassLoader jarLoader = new URLClassLoader(new URL[]{ jar.toURL() },
                              getClass().getClassLoader());
          this.jarLoaders.add(jarLoader);
        }
        //exceptions thrown by toURL() and the URLClassLoader constructor
        catch (MalformedURLException ex) {
          Trace.PROXY_CAT.logThrowableT(500,
                LOC,
                "URL malformed for jar: " + jar,
                ex);
        }
        catch (SecurityException ex) {
          Trace.PROXY_CAT.logThrowableT(500,
                LOC,
                "Instantiating or accessing ClassLoader not permitted ",
                ex);
        }
      }//jar exists
      else {
        Trace.PROXY_CAT.errorT(LOC,
               "The strategy jar maintained in backend.properties has not been found: "
                + jar);
      }
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.rdebug.proxy.strat.IStrategiesRetriever#findStrategies(java.lang.String)
   */
  public AbstractInfoCollectionStrategies findStrategies(String className)
  {
    // Misses are remembered for the life of this object, so a name that failed once is never
    // looked up again, not even in the parent.
    if (this.unknownClasses.contains(className)) {
      return null;
    }
    // The parent is asked first and its result is not cached here, so a parent strategy wins over
    // a same-named class in the jars.
    AbstractInfoCollectionStrategies strategies= this.parent.findStrategies(className);
    if (strategies != null) {
      return strategies;
    }
    Class<?> stratClass = this.foundClasses.get(className);
    if (stratClass != null) {
      // Only the Class is cached. Every call builds a new instance, and a class that cannot be
      // instantiated stays cached and is retried on each call.
      return newInstance(stratClass);
    }

    //try retrieving class, search the jars
    for (ClassLoader cl : this.jarLoaders) {
      try {
        stratClass = cl.loadClass(className);
        // A loadable class that is not a strategies subtype is rejected, and the search moves on
        // to the next jar.
        if (AbstractInfoCollectionStrategies.class.isAssignableFrom(stratClass)) {
          //found one, break search
          this.foundClasses.put(className, stratClass);
          break;
        }
        //not a strategies class, do not use it
        stratClass = null;
      }
      catch (ClassNotFoundException ex) {
        //just continue the search
      }
    }

    if  (stratClass == null) {
      //even in jars, not found
      this.unknownClasses.add(className);
      Trace.PROXY_CAT.errorT(LOC,
             "The strategies class: " + className + " cannot be found in any of the jars provided");
      return null;
    }
    else {
      return newInstance(stratClass);
    }
  }

  /**
   * Needs an accessible no-argument constructor. Returns null instead of throwing when
   * instantiation or access fails.
   */
  private AbstractInfoCollectionStrategies newInstance(Class<?> clazz)
  {
    try {
      return (AbstractInfoCollectionStrategies) clazz.newInstance();
    }
    catch (InstantiationException ex) {
      //return null
      Trace.PROXY_CAT.logThrowableT(500,
             LOC,
             "Type: " + clazz + " could not be instantiated",
             ex);
      return null;
    }
    catch (IllegalAccessException ex) {
      //return null
      Trace.PROXY_CAT.logThrowableT(500,
             LOC,
             "Type: " + clazz + " could not be acessed",
             ex);
      return null;
    }

  }
}
