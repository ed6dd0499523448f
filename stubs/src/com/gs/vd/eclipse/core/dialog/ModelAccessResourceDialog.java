/* Stand-in for the core plug-in (not the real one): lets the user choose model files of the workspace. */
package com.gs.vd.eclipse.core.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class ModelAccessResourceDialog extends ListSelectionDialog {

  @SuppressWarnings("deprecation")
  public ModelAccessResourceDialog(Shell shell, Set<IFile> modelLocations) {
    super(shell, workspaceFiles(), ArrayContentProvider.getInstance(), new LabelProvider() {
      @Override
      public String getText(Object element) {
        return ((IFile) element).getFullPath().toString();
      }
    }, "Choose the model files");
    setTitle("Models");
    setInitialElementSelections(new ArrayList<>(modelLocations));
  }

  private static List<IFile> workspaceFiles() {
    List<IFile> files = new ArrayList<>();
    try {
      ResourcesPlugin.getWorkspace().getRoot().accept(resource -> {
        if (resource.getType() == IResource.FILE) files.add((IFile) resource);
        return !resource.getName().startsWith(".");
      });
    } catch (CoreException e) {
      throw new IllegalStateException(e);
    }
    return files;
  }

  /** @return the chosen files, after OK */
  public Set<IFile> getModelLocations() {
    Set<IFile> files = new LinkedHashSet<>();
    if (getResult() != null) {
      for (Object o : getResult()) files.add((IFile) o);
    }
    return files;
  }

  /**
   * Reads the model files for the server's load: each file's workspace path with its bytes.
   * @throws CoreException if a file no longer exists or can not be read
   */
  public static Map<String, byte[]> getModelContent(Set<IFile> modelLocations) throws CoreException {
    Map<String, byte[]> models = new LinkedHashMap<>();
    for (IFile file : modelLocations) {
      if (!file.exists()) {
        throw new CoreException(new Status(IStatus.ERROR, "com.vd.jenerateit-eclipse-core", "The model file '" + file.getFullPath() + "' does not exist"));
      }
      try (InputStream in = file.getContents(true)) {
        models.put(file.getFullPath().toString(), in.readAllBytes());
      } catch (IOException e) {
        throw new CoreException(new Status(IStatus.ERROR, "com.vd.jenerateit-eclipse-core", "Error while read model file '" + file.getFullPath() + "'", e));
      }
    }
    return models;
  }
}
