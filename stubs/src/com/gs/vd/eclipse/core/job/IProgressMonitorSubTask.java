/* Stand-in for the core plug-in (not the real one): the part of a progress monitor a node run sees. */
package com.gs.vd.eclipse.core.job;

public interface IProgressMonitorSubTask {

  void subTask(String name);

  boolean isCanceled();
}
