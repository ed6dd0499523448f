/* Stand-in for the core plug-in (not the real one): reads and writes the content of workspace files. */
package com.gs.vd.eclipse.core.resources;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public final class FileUtils {

  private FileUtils() {
  }

  public static InputStream getContent(IFile file) throws CoreException {
    return file.getContents(true);
  }

  /** Writes the content, creating the file when it does not exist. */
  public static void setContent(IFile file, InputStream content) throws CoreException {
    if (file.exists()) file.setContents(content, true, true, null);
    else file.create(content, true, null);
  }

  /** The content is written as it is; text says it is in the file's charset, which is left as it is. */
  public static void setContent(IFile file, InputStream content, boolean text) throws CoreException {
    setContent(file, content);
  }
}
