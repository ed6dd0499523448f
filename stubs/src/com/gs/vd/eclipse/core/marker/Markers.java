/* Stand-in for the core plug-in (not the real one): creates and deletes its markers on a file. */
package com.gs.vd.eclipse.core.marker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

final class Markers {

  private Markers() {
  }

  static void create(IFile file, String type, int severity, String message) throws CoreException {
    IMarker marker = file.createMarker(type);
    marker.setAttribute(IMarker.SEVERITY, severity);
    marker.setAttribute(IMarker.MESSAGE, message);
  }

  static void delete(IFile file, String type) throws CoreException {
    if (file.exists()) file.deleteMarkers(type, false, IResource.DEPTH_ZERO);
  }
}
