/* Stand-in for the core plug-in's utility package (not the real one). */
package org.jenerateit.util;

public final class StringTools {

  private StringTools() {
  }

  /** @return true for a string that holds non-blank text */
  public static boolean isText(String s) {
    return s != null && !s.isBlank();
  }
}
