/* Stand-in for the core plug-in (not the real one): its preferences, read from its bundle's scope. */
package com.gs.vd.eclipse.core.preferences.util;

import org.eclipse.core.runtime.Platform;

public final class PreferencesUtil {

  public static final String QUALIFIER = "com.vd.jenerateit-eclipse-core";
  public static final String ONE_JOB_PER_FILE = "oneJobPerFile";
  public static final String WARNING_IF_MANUAL = "warningIfManual";
  public static final String WARNING_IF_MODIFIED = "warningIfModified";

  private PreferencesUtil() {
  }

  public static boolean isOneJobPerFile() {
    return Platform.getPreferencesService().getBoolean(QUALIFIER, ONE_JOB_PER_FILE, false, null);
  }

  public static boolean isWarningIfManual() {
    return Platform.getPreferencesService().getBoolean(QUALIFIER, WARNING_IF_MANUAL, true, null);
  }

  public static boolean isWarningIfModified() {
    return Platform.getPreferencesService().getBoolean(QUALIFIER, WARNING_IF_MODIFIED, true, null);
  }
}
