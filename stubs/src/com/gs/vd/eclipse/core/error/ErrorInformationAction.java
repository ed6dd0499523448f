/* Stand-in for the core plug-in (not the real one): an action that shows what its work throws. */
package com.gs.vd.eclipse.core.error;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

public abstract class ErrorInformationAction extends Action {

  private final Shell shell;
  private final String errorTitle;

  public ErrorInformationAction(String text, ImageDescriptor image, Shell shell, String errorTitle) {
    super(text, image);
    this.shell = shell;
    this.errorTitle = errorTitle;
  }

  public abstract void runWithThrows() throws Exception;

  @Override
  public void run() {
    try {
      runWithThrows();
    } catch (Exception e) {
      ErrorInformationDialog.openErrorInformation(shell, errorTitle, e.getMessage(), e);
    }
  }
}
