/* Stand-in for the core plug-in (not the real one): the marker of its type on a target file. */
package com.gs.vd.eclipse.core.marker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public final class ManualCreatedFileMarker {

  public static final String TYPE = "com.vd.jenerateit-eclipse-core.manual_created_file";

  private ManualCreatedFileMarker() {
  }

  public static void createMarker(IFile file) throws CoreException {
    Markers.create(file, TYPE, IMarker.SEVERITY_WARNING, "The file was created by hand; the generator does not overwrite it");
  }

  public static void deleteMarker(IFile file) throws CoreException {
    Markers.delete(file, TYPE);
  }
}
