package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;

import org.eclipse.core.runtime.CoreException;

/**
 * A configuration node the workspace job can run; the job clears it and then calls runNode.
 */
public interface JenerateITServerJobI<P extends BaseConfigurationNodeI<?,?>,C extends BaseConfigurationNodeI<?,?>> extends BaseConfigurationNodeI<P,C>
{
  /**
   * Returns the last thrown error or null.
   * @return reference or null if no error was thrown
   */
  Throwable getError();
  
  /**
   * This method must be call in {@link #runNode(IProgressMonitorSubTask)} if
   * output is set before any work will done.
   */
  void schedule();
  
  /**
   * This method must be call in to remove any statistic or disable result caculation.
   */
  void reset();

  /**
   * This method must be call to remove any generated output files.
   */
  void clear();
  
  /**
   * This method must run the task of the configuration node.
   * @param monitor the monitor of the job
   * @throws CoreException thrown if subtask or current task has error
   */
  void runNode(IProgressMonitorSubTask monitor) throws CoreException;
}
