/* Stand-in for the core plug-in (not the real one): where a one-off result goes. */
package com.gs.vd.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public final class TargetUtils {

  private TargetUtils() {
  }

  /** @return the path beside the target, "dir/Name.oneoff.ext" for "dir/Name.ext" */
  public static IPath getTargetOneOffPath(IPath target) {
    String extension = target.getFileExtension();
    return extension == null ? target.addFileExtension("oneoff")
        : target.removeFileExtension().addFileExtension("oneoff").addFileExtension(extension);
  }
}
