/* Stand-in for the core plug-in (not the real one): creates generated files and keeps their marks. */
package com.gs.vd.eclipse.core.resources;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public final class ResourceUtils {

  private static final QualifiedName GENERATED = new QualifiedName("com.vd.jenerateit-eclipse-core", "generated");
  private static final QualifiedName PROPERTIES = new QualifiedName("com.vd.jenerateit-eclipse-core", "properties");

  private ResourceUtils() {
  }

  /** Creates the empty file and any missing folder above it; an existing file is left as it is. */
  public static void createGenerationResultResource(IFile file) throws CoreException {
    createFolder(file.getParent());
    if (!file.exists()) file.create(new ByteArrayInputStream(new byte[0]), true, null);
  }

  private static void createFolder(IContainer container) throws CoreException {
    if (container instanceof IFolder && !container.exists()) {
      createFolder(container.getParent());
      ((IFolder) container).create(true, true, null);
    }
  }

  /** Marks the file as generated; the mark survives restarts. */
  public static void markGenerationResource(IFile file) throws CoreException {
    file.setPersistentProperty(GENERATED, Boolean.TRUE.toString());
  }

  public static boolean isResourceGenerated(IFile file) {
    try {
      return Boolean.parseBoolean(file.getPersistentProperty(GENERATED));
    } catch (CoreException e) {
      return false;
    }
  }

  /** @return the properties kept on the file for this session, or null */
  public static SynchronizedTargetProperties getGenerationProperties(IFile file) throws CoreException {
    return (SynchronizedTargetProperties) file.getSessionProperty(PROPERTIES);
  }

  public static void setGenerationProperties(IFile file, SynchronizedTargetProperties properties) throws CoreException {
    file.setSessionProperty(PROPERTIES, properties);
  }
}
