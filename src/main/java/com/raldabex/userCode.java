/*
 * Dispatches named events by reflection to the public static methods of com.raldabex.user and of
 * the plug-in classes found under plugins/<dir>, then to a script function of the same name
 * through events.scriptCall. pluginsLoad scans the folders, swaps in a new plug-in list and clears
 * the method cache; handlers finds and caches, per event name and user flag, the static methods
 * with the exact parameter types; fire calls them in order and collects their non-null replies.
 * The void event methods discard the replies, while UserTimerEvent, DmxFilter, ModbusEvent,
 * userCommand and userSubmit derive their result from them. An exception thrown by one handler is
 * logged and the remaining handlers still run.
 */
package com.raldabex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Event dispatcher: each event goes to com.raldabex.user, to every loaded plug-in, then to the events script function.
public class userCode {
  /**
   * Short aliases for the parameter types passed to types(...), which must match the handler
   * signatures exactly for getMethod to find them.
   */
  private static final Class<?> S = String.class, I = int.class, B = boolean.class;

  // plug-in classes (package plugins.<dir>, extending userBase)
  static Vector<Class<?>> plugins = new Vector<Class<?>>();
  /**
   * Stays null when com.raldabex.user can't be loaded; events then reach only the plug-ins and the
   * script.
   */
  private static Class<?> userClass;
  /**
   * Keyed by "name/withUser", for example "IOEvent/true"; the value is the ordered handler list,
   * possibly empty.
   */
  private static final Hashtable<String, Vector<Method>> cache = new Hashtable<String, Vector<Method>>();

  static {
    try {
      // A load failure is logged rather than thrown, so this class still initializes and
      // dispatching keeps working without a user class.
      userClass = Class.forName("com.raldabex.user");
    } catch (Throwable e) {
      raldabex.errorLog("userCode - user class not available - " + e);
    }
  }

  // loads the plug-ins of the ./plugins/<dir>/ folders and registers their www projects
  public static synchronized void pluginsLoad() {
    // Collected into a new vector and swapped in at the end, so a dispatch already iterating the
    // previous list is not disturbed.
    Vector<Class<?>> found = new Vector<Class<?>>();
    // Only subfolders count; a missing plugins folder gives null, and the plug-in list ends up
    // empty.
    File[] dirs = new File("plugins").listFiles(File::isDirectory);
    if (dirs != null) {
      // Sorting the folders fixes the order in which plug-ins receive events.
      Arrays.sort(dirs);
      for (File dir : dirs) {
        Vector<String> names = pluginClasses(dir.getName());
        if (names.isEmpty() && Configuration.verboseLog) raldabex.messageLog("userCode - no plug-in classes for plugins/" + dir.getName());
        for (String name : names) {
          try {
            // Loaded without running static initializers, through userBase's loader so the classes
            // come from the same code source that pluginClasses listed.
            Class<?> c = Class.forName(name, false, userBase.class.getClassLoader());
            // Only subclasses of userBase are plug-ins; userBase itself and unrelated classes in
            // the folder are skipped.
            if (c != userBase.class && userBase.class.isAssignableFrom(c)) {
              found.add(c);
              raldabex.messageLog("userCode - plug-in loaded: " + name);
            }
          } catch (Throwable e) {
            raldabex.errorLog("userCode - can't load plug-in class " + name + " - " + e);
          }
        }
        // Each subfolder of plugins/<dir>/www is registered as a web project under its folder
        // name, paired with the plug-in folder name.
        File[] www = new File(dir, "www").listFiles(File::isDirectory);
        if (www != null) for (File project : www) RaldabexFile.registerWwwDir(project.getName(), dir.getName());
      }
    }
    plugins = found;
    // Cached method lists point at the classes of the previous load, so they must be discarded
    // once the list changes.
    cache.clear();
  }

  // class names of package plugins.<dir> in the code source (jar or classes folder) of userBase
  private static Vector<String> pluginClasses(String dir) {
    Vector<String> v = new Vector<String>();
    String path = "plugins/" + dir + "/";
    try {
      // The location of userBase's code source is either a folder of class files or a jar, handled
      // by the two branches below.
      File source = new File(userBase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (source.isDirectory()) {
        String[] names = new File(source, path).list();
        // Names containing '$' (nested and anonymous classes) are skipped; for example "Foo.class"
        // becomes "plugins.<dir>.Foo".
        if (names != null) for (String n : names) if (n.endsWith(".class") && n.indexOf('$') < 0) v.add("plugins." + dir + "." + n.substring(0, n.length() - 6));
      } else {
        try (JarFile jar = new JarFile(source)) {
          Enumeration<JarEntry> e = jar.entries();
          while (e.hasMoreElements()) {
            String n = e.nextElement().getName();
            // Only direct entries of the folder are kept: a '/' after the prefix marks a
            // subpackage such as plugins/x/sub/A.class.
            if (n.startsWith(path) && n.endsWith(".class") && n.indexOf('/', path.length()) < 0 && n.indexOf('$') < 0)
              v.add(n.substring(0, n.length() - 6).replace('/', '.'));
          }
        }
      }
    } catch (Exception e) {
      raldabex.errorLog("userCode - can't list the classes of plugins." + dir + " - " + e);
    }
    // Sorted so that, within a folder, handlers are called in class name order.
    Collections.sort(v);
    return v;
  }

  // static methods of that name and signature: user's first (if withUser), then the plug-ins';
  // userBase's own defaults are left out (callers reach them through user directly)
  private static Vector<Method> handlers(boolean withUser, String name, Class<?>... types) {
    String id = name + "/" + withUser;
    Vector<Method> v = cache.get(id);
    if (v != null) return v;
    v = new Vector<Method>();
    Vector<Class<?>> classes = new Vector<Class<?>>();
    // The user class, when wanted, is placed first, so its handler runs before any plug-in's.
    if (withUser && userClass != null) classes.add(userClass);
    classes.addAll(plugins);
    for (Class<?> c : classes) {
      try {
        // getMethod also returns public methods inherited from userBase, which is why the
        // declaring class is checked next.
        Method m = c.getMethod(name, types);
        if (Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != userBase.class) {
          // Lets a public method be invoked even when its class is not public.
          m.setAccessible(true);
          v.add(m);
        }
      } catch (NoSuchMethodException e) {
      } catch (Throwable e) {
        // Any other lookup failure, such as a linkage error while the class initializes, is logged
        // and that class is skipped.
        raldabex.errorLog("userCode - " + c.getName() + "." + name + " not available - " + e);
      }
    }
    // Empty lists are cached too, so a missing handler is not searched for again until the next
    // pluginsLoad.
    cache.put(id, v);
    return v;
  }

  // runs the handlers, then the script function; returns the non-null replies (only the first one when first)
  private static Vector<Object> fire(boolean withUser, boolean first, String name, Class<?>[] types, Object... args) {
    Vector<Object> replies = new Vector<Object>();
    for (Method m : handlers(withUser, name, types)) {
      Object r = null;
      try {
        // Static methods take a null target.
        r = m.invoke(null, args);
      } catch (InvocationTargetException e) {
        // The handler's own exception is unwrapped with getCause for the log; the loop continues
        // with the next handler.
        raldabex.errorLog("userCode - exception in " + m.getDeclaringClass().getName() + "." + name + " - " + e.getCause());
      } catch (Throwable e) {
        raldabex.errorLog("userCode - can't call " + m.getDeclaringClass().getName() + "." + name + " - " + e);
      }
      if (r != null) {
        replies.add(r);
        // With first set, the first non-null reply ends the dispatch and the script function is
        // not called.
        if (first) return replies;
      }
    }
    // Reached when no early return happened; the script reply, if non-null, comes after the Java
    // replies.
    Object r = events.scriptCall(name, args);
    if (r != null) replies.add(r);
    return replies;
  }

  private static void fire(String name, Class<?>[] types, Object... args) {
    // The void events include the user class, call every handler and ignore the replies.
    fire(true, false, name, types, args);
  }

  private static Class<?>[] types(Class<?>... t) {
    // Varargs helper: types() yields the empty array used by events without parameters.
    return t;
  }

  public static void StartupEvent() {
    fire("StartupEvent", types());
  }

  public static void haActiveEvent(boolean active) {
    fire("haActiveEvent", types(B), active);
  }

  public static void IOStartupEvent(int ioIndex) {
    fire("IOStartupEvent", types(I), ioIndex);
  }

  public static void DmxStartupEvent(int dmxIndex) {
    fire("DmxStartupEvent", types(I), dmxIndex);
  }

  public static void IOEvent(String name, String value) {
    fire("IOEvent", types(S, S), name, value);
  }

  public static void varEvent(String name, String value) {
    fire("varEvent", types(S, S), name, value);
  }

  public static void loginEvent(String a, String s, String u) {
    fire("loginEvent", types(S, S, S), a, s, u);
  }

  public static void logoutEvent(String a, String s, String u, boolean r) {
    fire("logoutEvent", types(S, S, S, B), a, s, u, r);
  }

  // a location client (its MAC address) associated (up) to or left a location base
  public static void LocationEvent(String client, String zone, boolean up) {
    fire("LocationEvent", types(S, S, B), client, zone, up);
  }

  public static void programTimerEvent(String id) {
    fire("programTimerEvent", types(S), id);
  }

  public static void SchedulerEvent(String group, String name) {
    fire("SchedulerEvent", types(S, S), group, name);
  }

  public static void SlimPowerEvent(int index, int pow) {
    fire("SlimPowerEvent", types(I, I), index, pow);
  }

  public static void SlimVolumeEvent(int index, int v) {
    fire("SlimVolumeEvent", types(I, I), index, v);
  }

  public static void SunPositionEvent(int az, int el) {
    fire("SunPositionEvent", types(I, I), az, el);
  }

  public static void SysLogEvent(String hostAddress, String logline) {
    fire("SysLogEvent", types(S, S), hostAddress, logline);
  }

  public static void TimeEvent(long t) {
    // The primitive long type is required; a handler declared with Long would not be found.
    fire("TimeEvent", types(long.class), t);
  }

  public static void pageEvent(String address, String session, String userid, String project, String page) {
    fire("pageEvent", types(S, S, S, S, S), address, session, userid, project, page);
  }

  public static void uiClearEvent(String session) {
    fire("uiClearEvent", types(S), session);
  }

  public static void DmxEvent(int c, int level) {
    fire("DmxEvent", types(I, I), c, level);
  }

  public static void CameraCommandEvent(int camIndex, String cmd, String value) {
    fire("CameraCommandEvent", types(I, S, S), camIndex, cmd, value);
  }

  public static void CameraMotionEvent(int camIndex, boolean motion) {
    fire("CameraMotionEvent", types(I, B), camIndex, motion);
  }

  public static void CameraViewEvent(int camIndex, boolean view) {
    fire("CameraViewEvent", types(I, B), camIndex, view);
  }

  public static void SlimStatusEvent(int index, String status) {
    fire("SlimStatusEvent", types(I, S), index, status);
  }

  public static void PBXCallEvent(String id, String caller, String called) {
    fire("PBXCallEvent", types(S, S, S), id, caller, called);
  }

  public static void httpCallEvent(String server, String name, String value) {
    fire("httpCallEvent", types(S, S, S), server, name, value);
  }

  public static void httpRawEvent(String server, String address, String method, String path, String query, String headers, String contentType, String body, boolean secure, String session) {
    fire("httpRawEvent", types(S, S, S, S, S, S, S, S, B, S), server, address, method, path, query, headers, contentType, body, secure, session);
  }

  public static void WebRootRequestEvent(String address, String host, String query) {
    fire("WebRootRequestEvent", types(S, S, S), address, host, query);
  }

  public static void DaylightEvent(boolean daylight) {
    fire("DaylightEvent", types(B), daylight);
  }

  // true unless a handler returned false (a veto)
  public static boolean UserTimerEvent(String name, boolean active) {
    // Example: replies [TRUE, FALSE] give false; no handler or only true or non-Boolean replies
    // give true.
    return !fire(true, false, "UserTimerEvent", types(S, B), name, active).contains(Boolean.FALSE);
  }

  // the level returned by the first handler, else the level unchanged
  public static int DmxFilter(int c, int l, boolean p2) {
    // Only the first non-null reply is returned; if it is not a Number the loop ends and the level
    // passes through unchanged, e.g. a reply of 128 for l = 200 gives 128.
    for (Object r : fire(true, true, "DmxFilter", types(I, I, B), c, l, p2))
      if (r instanceof Number) return ((Number) r).intValue();
    return l;
  }

  public static byte[] ModbusEvent(String serverName, InetAddress inetAddress, int unitid, byte[] pdu) {
    // A first reply that is not a byte array yields null, the same as no reply.
    for (Object r : fire(true, true, "ModbusEvent", types(S, InetAddress.class, I, byte[].class), serverName, inetAddress, unitid, pdu))
      if (r instanceof byte[]) return (byte[]) r;
    return null;
  }

  // plug-ins and scripts only: the user command flow calls user.userCommand itself; first reply wins
  public static String userCommand(String session, String userid, String command, String filename) {
    // The user class is left out here, and handlers never includes userBase's defaults, so only
    // plug-ins and the script answer; the reply is turned into text with toString.
    Vector<Object> r = fire(false, true, "userCommand", types(S, S, S, S), session, userid, command, filename);
    return r.isEmpty() ? null : r.get(0).toString();
  }

  public static String userSubmit(String session, String userid, String id, java.util.HashMap<String, String> fields) {
    // Unlike userCommand, the user class is included and is asked first.
    Vector<Object> r = fire(true, true, "userSubmit", types(S, S, S, HashMap.class), session, userid, id, fields);
    return r.isEmpty() ? null : r.get(0).toString();
  }
}
