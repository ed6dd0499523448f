package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.error.ErrorInformationDialog;
import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.IProgressConstants2;

/**
 * Job implementation for cloud tool integration into Eclipse workspace. This job
 * starts a transaction on the server and runs the configuration node with all
 * its child nodes. Errors are shown in an error dialog, either directly if the
 * job runs modal or as an action kept on the job.
 */
public class JenerateITServerWorkspaceJob extends JenerateITWorkspaceJob
{
  private final JenerateITServerJobI<?, ?> jobNode;
  
  /**
   * This constructor create a workspace job locking the workspace root for the specific configuration rule.
   * @param jobNode specific configuration rule, not <code>null</code>
   */
  public JenerateITServerWorkspaceJob(JenerateITServerJobI<?, ?> jobNode) {
    // Locking the workspace root serializes this job with all other workspace modifications.
    super("cloud connector job");
    
    this.jobNode = jobNode;
    
    // lock the whole workspace
    setRule(ResourcesPlugin.getWorkspace().getRoot());
  }
  
  /**
   * This method starts a server transaction and runs
   * {@link JenerateITServerJobI#runNode(IProgressMonitorSubTask)} of the configuration
   * rule and of each child.<br>
   * If any exception occur method shows the error or attaches an error action to the job.
   * 
   * @see org.eclipse.core.resources.WorkspaceJob#runInWorkspace(org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException
  {
    // Stale keep and error action properties from an earlier run are cleared first.
    setProperty(IProgressConstants2.KEEP_PROPERTY, Boolean.FALSE);
    setProperty(IProgressConstants2.ACTION_PROPERTY, null);
    
    monitor.beginTask(getName(), getWorkUnits(jobNode));
    
    try {
      monitor.subTask("start transaction on server");
      
      ProjectNode pn = ProjectNode.getRootNode(jobNode);
      // The transaction is started for the root project before any node runs.
      ConnectionFactory.getConnector().startTransaction(pn.getRemoteProject().getId());
      
      workNode(monitor, jobNode);
      
      // push finally message
      monitor.done();
      return Status.OK_STATUS;
    }
    catch (final Throwable t) {
      // Cancellation is returned as CANCEL_STATUS without a dialog or log entry.
      if(CoreException.class.isInstance(t) && ((CoreException)t).getStatus().getSeverity() == IStatus.CANCEL)
        return Status.CANCEL_STATUS;
      
      // In a dialog the error opens right away on the UI thread; otherwise the job is kept with an
      // error action the user can open.
      if(isModal()) {
        Display.getDefault().asyncExec(new Runnable() {
          @Override
          public void run() { getErrorAction(t).run(); } });
      }
      else {
        setProperty(IProgressConstants2.KEEP_PROPERTY, Boolean.TRUE);
        setProperty(IProgressConstants2.ACTION_PROPERTY, getErrorAction(t));        
      }
      
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while run cloud connector job", t));
      // OK is returned even after an error, as the error is already reported through the dialog or
      // action and the log.
      return Status.OK_STATUS;
    }
  }
  
  /**
   * This methot create a action to display error information
   * @param t the error to display
   * @return action opening the error information dialog
   */
  private Action getErrorAction(final Throwable t) {
    return new Action(getName()) {
      public void run() {
        ErrorInformationDialog.openErrorInformation(Display.getDefault().getActiveShell(), JenerateITServerWorkspaceJob.this.getName()+" errors", null, t);
      }
    };
  }
  
  /**
   * This method returns the state of dialog. Modal dialogs block work bench and
   * they must be finished before work continue.
   * @return <code>true</code> if job is modal, false if non modal
   */
  private boolean isModal() {
    Boolean b = Boolean.class.cast(getProperty(IProgressConstants2.PROPERTY_IN_DIALOG));
    // A missing property counts as not modal.
    return b!=null?b.booleanValue():false;
  }
  
  /**
   * Count all configuration rules which can run or has childs.
   * @param node must not be null
   * @return number of logical rules
   */
  @SuppressWarnings("unchecked")
  private int getWorkUnits(BaseConfigurationNodeI<?, ?> node)
  {
    // One unit for a runnable node, plus one for a node that has children. Example: a job node
    // with two job leaves yields 1 + 1 + 1 + 1 = 4.
    int workUnits = 0;
    if(JenerateITServerJobI.class.isInstance(node))
      workUnits++;
    
    if(!node.getChildren().isEmpty()) {
      // add configuration node for child handling
      workUnits++;
      
      for(Object o : node.getChildren()) {
        if(BaseConfigurationNodeI.class.isInstance(o)) {
          BaseConfigurationNodeI<?, ?> bcnI = BaseConfigurationNodeI.class.cast(o);
          workUnits += getWorkUnits(bcnI);
        }
      }
    }
    
    return workUnits;
  }
  
  /**
   * This method works all rules on specific node with child rules.
   * @param monitor the progress monitor of job
   * @param node reference to configuration node
   * @throws CoreException thrown if any error occured
   */
  @SuppressWarnings("unchecked")
  private void workNode(IProgressMonitor monitor, BaseConfigurationNodeI<?, ?> node) throws CoreException
  {
    if(JenerateITServerJobI.class.isInstance(node)) {
      final JenerateITServerJobI<?, ?> serverJob = JenerateITServerJobI.class.cast(node);
      IProgressMonitorSubTask pmst = new IProgressMonitorSubTask(){
        @Override
        public void subTask(String name){ monitor.subTask(name); }

        @Override
        public boolean isCanceled() { return monitor.isCanceled(); }
      };
      

      // remove all old generated targets
      serverJob.clear();
      
      // Cancellation is checked before and after runNode; a cancel thrown here becomes
      // CANCEL_STATUS in runInWorkspace.
      if(monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
      
      serverJob.runNode(pmst);
      monitor.worked(1);
      
      if(monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
    }
    
    if(!node.getChildren().isEmpty()) {
      for(Object o : node.getChildren()) {
        if(BaseConfigurationNodeI.class.isInstance(o)) {
          BaseConfigurationNodeI<?, ?> bcnI = BaseConfigurationNodeI.class.cast(o);
          workNode(monitor, bcnI);
        }
      }
      
      // This unit matches the unit getWorkUnits counts for a node with children.
      monitor.worked(1);
    }
  }
}
