/*
 * Process-wide boolean switch kept in a static field, false until setEnabled is called.
 */
package com.solnorix.etc.http;

public class FlagHolder {
  private static boolean enabled = false;

  public static boolean getEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean enabled) {
    FlagHolder.enabled = enabled;
  }
}
