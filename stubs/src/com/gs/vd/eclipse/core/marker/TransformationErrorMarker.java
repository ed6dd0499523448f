/* Stand-in for the core plug-in (not the real one): a failed transformation as a marker on the target file. */
package com.gs.vd.eclipse.core.marker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public final class TransformationErrorMarker {

  public static final String TYPE = "com.vd.jenerateit-eclipse-core.transformation_error";

  private TransformationErrorMarker() {
  }

  /** The marker's message is the message of the throwable's innermost cause that has one. */
  public static void createMarker(IFile file, Throwable t) throws CoreException {
    String message = t.toString();
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c.getMessage() != null) message = c.getMessage();
    }
    Markers.create(file, TYPE, IMarker.SEVERITY_ERROR, "Transformation failed: " + message);
  }

  public static void deleteMarker(IFile file) throws CoreException {
    Markers.delete(file, TYPE);
  }
}
