/*
 * Reads a system property through reflection on the hidden android.os.SystemProperties class, and
 * returns the given default whenever the call cannot be made.
 */
package com.braririo.lib.net.util;

import java.lang.reflect.Method;

public class SystemPropertyReader {
  public String getSystemProperty(String key, String defaultValue) {
    String value = defaultValue;
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = null;
      Method[] methods = c.getMethods();
      // The last public method named "get" in getMethods order is chosen. If it does not take two
      // strings, invoke throws, and the default value is kept.
      for (Method method : methods) {
        if (method.getName().equals("get")) {
          get = method;
        }
      }
      // A missing property returns defaultValue, as does any exception, since both catch blocks
      // leave value unchanged.
      value = (String) (get.invoke(null, key, defaultValue));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
}
