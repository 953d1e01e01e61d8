package com.sap.rdebug.proxy;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.TraceFormatter;

/**
 * Provides access to some root categories and related
 * locations.
 */
public class Trace {

  /**
   * Category for all traces for the proxy.
   */
  public static final Category PROXY_CAT = Category.getCategory(Category.getRoot(), "JavaRemoteDebug/RemoteDebugProxy");

  /**
   * Inspect {@link Location#getLocation(Class)}. For inner classes
   * the '$' separators of the class name are replaced by periods.
   * @param clazz the class to inspect.
   * @return the <code>Location</code> for the inner class.
   */
  static public Location getLocationForInnerClass(Class clazz) {
    // Replaces every '$', so the class a.B$C maps to the location named a.B.C rather than a.B$C.
    StringBuffer logName = new StringBuffer(clazz.getName());
    for (int i = 0; i < logName.length(); i++) {
      if (logName.charAt(i) == '$')
        logName.setCharAt(i, '.');
    }
    return Location.getLocation(logName.toString());
  }

	/**
	 * Just a test method for the traces.
	 * @param args not used.
	 */
  public static void main(String... args) {
    Log log = new FileLog("./test/Test.log");
    log.setFormatter(new TraceFormatter());
    Location loc = Location.getLocation(Trace.class);
    // The category and location trees are set up separately: the category message is written after
    // the root category is given the log and severity, and the location message after the root
    // location is.
    Category.getRoot().removeLogs();
    Category.getRoot().addLog(log);
    Category.getRoot().setEffectiveSeverity(0);
    PROXY_CAT.infoT(loc, "CategoryTest");
    Location.getRoot().removeLogs();
    Location.getRoot().addLog(log);
    Location.getRoot().setEffectiveSeverity(0);
    loc.infoT("LocationTest");
  }

}
