/* Stand-in for the core plug-in (not the real one): the workspace job every generation job extends. */
package com.gs.vd.eclipse.core.job;

import org.eclipse.core.resources.WorkspaceJob;

public abstract class JenerateITWorkspaceJob extends WorkspaceJob {

  /** The family of every such job. */
  public static final Object JOB_FAMILY = JenerateITWorkspaceJob.class;

  public JenerateITWorkspaceJob(String name) {
    super(name);
  }

  @Override
  public boolean belongsTo(Object family) {
    return family == JOB_FAMILY;
  }
}
