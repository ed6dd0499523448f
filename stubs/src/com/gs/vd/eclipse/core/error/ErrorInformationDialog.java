/* Stand-in for the core plug-in (not the real one): an error dialog with the stack trace. */
package com.gs.vd.eclipse.core.error;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public final class ErrorInformationDialog {

  private static final String PLUGIN_ID = "com.vd.jenerateit-eclipse-core";

  private ErrorInformationDialog() {
  }

  /** Opens an error dialog; its details list the throwable's stack trace line by line. */
  public static int openErrorInformation(Shell shell, String title, String message, Throwable t) {
    MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, String.valueOf(t.getMessage()), t);
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    for (String line : trace.toString().split("\\R")) {
      status.add(new Status(IStatus.ERROR, PLUGIN_ID, line));
    }
    return ErrorDialog.openError(shell, title, message, status);
  }
}
