package com.vd.cc.eclipse.plugin.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Dialog to choose one workspace project.
 */
public class ProjectSelectionDialog extends ListDialog
{
  /**
   * @param parent the parent shell
   * @param projects the projects to choose from
   * @param selection the project selected at first, can be <code>null</code>
   */
  public ProjectSelectionDialog(Shell parent, IProject[] projects, IProject selection) {
    super(parent);
    setTitle("Workspace Projekt");
    setMessage("Workspace Projekt auswählen");
    setContentProvider(ArrayContentProvider.getInstance());
    setLabelProvider(new ResourceLabelProvider());
    setInput(projects);
    // With null, no project is preselected.
    if(selection != null) setInitialSelections(selection);
  }

  /**
   * Returns the chosen project.
   * @return the project, or <code>null</code> if none was chosen
   */
  public IProject getProject() {
    // The result is null or empty when nothing was chosen; only its first entry counts.
    Object[] result = getResult();
    return (result != null && result.length > 0) ? (IProject) result[0] : null;
  }
}
