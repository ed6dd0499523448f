/*
 * Turns a server load result list into workspace files and then transforms them. The outer job
 * walks every LoadResult, resolves its file through the generator's virtual project nodes, creates
 * or re-marks the file, attaches a SynchronizedTargetResult to it and collects it in an ordered
 * set. Depending on the one-job-per-file preference, it then schedules a TargetGenerationJob per
 * target, or one TargetsGenerationJob for the whole set after the loop. Both use transform, which
 * skips marked files, asks the server for the transformation and writes the returned content back.
 */
package com.vd.cc.eclipse.plugin.job;

import com.gs.vd.eclipse.core.decorator.JenerateITEclipseDecorator;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.gs.vd.eclipse.core.marker.ManualCreatedFileMarker;
import com.gs.vd.eclipse.core.marker.ModifiedFileMarker;
import com.gs.vd.eclipse.core.marker.TransformationErrorMarker;
import com.gs.vd.eclipse.core.preferences.util.PreferencesUtil;
import com.gs.vd.eclipse.core.resources.FileUtils;
import com.gs.vd.eclipse.core.resources.ResourceUtils;
import com.gs.vd.eclipse.core.resources.SynchronizedTargetProperties;
import com.gs.vd.eclipse.core.resources.TargetUtils;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.TargetInfo;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.jenerateit.util.UriParser;

/**
 * Internal job to sync all import target .
 * 
 */
public class TargetListWorkerJob extends JenerateITWorkspaceJob {
    
    /**
     * Generation properties stored on a file. As an inner class it keeps a link to the worker that
     * created it, which getWorker returns.
     */
    public class SynchronizedTargetResult extends SynchronizedTargetProperties {

        /**
         * @param target
         * @param targetFile
         * @param targetInfo
         */
        public SynchronizedTargetResult(URI target, IFile targetFile, TargetInfo targetInfo) {
            super(target, targetFile, targetInfo);
        }

        public final TargetListWorkerJob getWorker() {
            return TargetListWorkerJob.this;
        }
        
    }
    
    /**
     * Common base for the transform jobs; it starts with the workspace root as its scheduling
     * rule, which subclasses may narrow.
     */
    private abstract class TargetGenerationJobBase extends JenerateITWorkspaceJob {

        public TargetGenerationJobBase(String name) {
            super(name);
            this.setRule(ResourcesPlugin.getWorkspace().getRoot());
        }
        
        /**
         * Runs one target through the server and reports four progress units per target, on both
         * the normal path and the skip path. Failures inside the server round trip become a
         * transformation error marker on the file. Cancellation is rethrown unchanged, and
         * anything else raised outside that round trip is wrapped in an error CoreException.
         */
        protected final void transform(SynchronizedTargetResult syncResult,
                                       IProgressMonitor monitor) throws CoreException {
            try {
                
                // A non-file resource still counts its four units and then fails; the outer catch
                // wraps this exception into a generic transformation error.
                if (syncResult.getTargetFile().getType() != IResource.FILE) {
                    monitor.worked(4);
                    throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The resource '" + syncResult.getTargetFile() + "' is not of type '" + IFile.class + "' -> can not transform it"));    
                } else {
                    // Files the worker flagged as manually created or modified are passed over, so
                    // their content is not replaced.
                    if (syncResult.getTargetFile().findMarkers("com.vd.jenerateit-eclipse-core.manual_created_file", true, IResource.DEPTH_ZERO).length > 0) {
                        monitor.worked(4);
                    } else if (syncResult.getTargetFile().findMarkers("com.vd.jenerateit-eclipse-core.modified_file", true, IResource.DEPTH_ZERO).length > 0) {
                        monitor.worked(4);
                    } else {
                        TransformationErrorMarker.deleteMarker(syncResult.getTargetFile());
                        monitor.subTask(syncResult.getTargetFile().getName());
                        syncResult.deactivateResourceWatch();
                        //1
                        monitor.worked(1);
                        if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
                        InputStream content = null;
                        // File content goes to the server only for a target that is neither
                        // one-off nor new and is either locally modified or past its cache time;
                        // otherwise null is sent. Example: an unmodified file whose cache time is
                        // still in the future sends null.
                        if (syncResult.isOneOff() == false && syncResult.isContentNew() == false && (syncResult.isContentModified() || syncResult.getCacheTime() < System.currentTimeMillis())) {
                            content = FileUtils.getContent(syncResult.getTargetFile());
                        }
                        //2
                        monitor.worked(1);
                        if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
                        // transformation errors are reported as marker on the target file
                        try {
                            TransformationResult result;
                            try {
                                result = ConnectionFactory.getConnector().transform(generator.getParent().getRemoteProject().getId(), generator.getRemoteGenerator().getId(), syncResult.getTarget(), syncResult.getRequestParams(), content);
                            } catch (TargetNotCachedException e) {
                                content = FileUtils.getContent(syncResult.getTargetFile());
                                result = ConnectionFactory.getConnector().transform(generator.getParent().getRemoteProject().getId(), generator.getRemoteGenerator().getId(), syncResult.getTarget(), syncResult.getRequestParams(), content);
                            }
                            //3
                            monitor.worked(1);
                            if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
                            // The generator collects the result, and the properties take the new
                            // cache time, target info and response, which the checks below read.
                            generator.addResult(result);
                            syncResult.setCacheTime(result.getResponse().getCacheTime());
                            syncResult.setTargetInfo(result.getResponse().getTargetInfo());
                            syncResult.setResponse(result);
                            // Writing happens only when the target is not flagged do-not-write and
                            // the server reports a transformed state; identical content only
                            // clears the modified flag.
                            if (syncResult.isDoNotWrite() == false && syncResult.isStateTransformed()) {
                                if (syncResult.isContentEquals()) syncResult.unmarkContentModified();
                                else {
        
                                    IFile fileToWrite = syncResult.getTargetFile();  
                                    
                                    // A one-off target whose file existed before this run is not
                                    // overwritten. The output goes to a separate file at the
                                    // one-off path, which is created and given the same generation
                                    // properties.
                                    if (syncResult.isOneOff() && syncResult.isContentNew() == false) {
                                        fileToWrite = syncResult.getTargetFile().getProject().getFile(TargetUtils.getTargetOneOffPath(syncResult.getTargetFile().getProjectRelativePath()));
                                        ResourceUtils.createGenerationResultResource(fileToWrite);
                                        ResourceUtils.setGenerationProperties(fileToWrite, syncResult);
                                    }
                                    
                                    // Empty content is written locally as zero bytes; otherwise
                                    // the new content is fetched from the server using the project
                                    // id, the generator id and the target URI.
                                    if (syncResult.isContentEmpty()) {
                                        FileUtils.setContent(fileToWrite, new ByteArrayInputStream(new byte[] {}), syncResult.isText()); //sync target
                                        syncResult.unmarkContentModified();
                                        syncResult.unmarkContentNew();
                                        
                                    } else { //TODO check this case for a second time?!
                                        if (!syncResult.isStateTransformed()) throw new RuntimeException("The transformation state is not written and not equals input -> something went wrong while get the new transformation content");
                                        FileUtils.setContent(fileToWrite, ConnectionFactory.getConnector().getTargetContent(Long.valueOf(generator.getParent().getRemoteProject().getId()), Long.valueOf(generator.getRemoteGenerator().getId()), syncResult.getTarget())); //sync target
                                        syncResult.unmarkContentModified();
                                        syncResult.unmarkContentNew();
                                    }
                                }
                            }
                            //4
                            monitor.worked(1);
                            if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
                        } catch (Throwable t) {
                            // Cancellation has to stop the job, so it is rethrown. Every other
                            // failure is shown as a marker, and the batch loop goes on with the
                            // next target.
                            if (t instanceof CoreException && ((CoreException) t).getStatus().getSeverity() == IStatus.CANCEL) throw (CoreException) t;
                            TransformationErrorMarker.createMarker(syncResult.getTargetFile(), t);
                        }
                        // touch changes the file's modification stamp, so resource listeners see a
                        // change even when nothing was written.
                        syncResult.getTargetFile().touch(monitor);
                    }

                }
            } catch (Throwable e) {
                if (e instanceof CoreException && ((CoreException) e).getStatus().getSeverity() == IStatus.CANCEL) throw (CoreException) e;
                throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while work on transformation", e));
            }
        }
        
    }

    public class TargetGenerationJob extends TargetGenerationJobBase {
        private final SynchronizedTargetResult syncResult;
        
        public TargetGenerationJob(SynchronizedTargetResult syncResult) {
            super("Transform target");
            this.syncResult = syncResult;
            // Narrowing the rule to the file's parent container lets jobs for targets in unrelated
            // folders run side by side, while they are still serialised with other work on that
            // folder.
            this.setRule(syncResult.getTargetFile().getParent());
        }

        @Override
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            
            long time = System.currentTimeMillis();
            try {
                monitor.beginTask(getName(), 6);
                monitor.subTask(syncResult.getTargetFile().getName());
                //1
                monitor.worked(1);
                if (monitor.isCanceled()) return Status.CANCEL_STATUS;
                // An exception from transform propagates and skips the decorator refresh below;
                // the finally block still ends the monitor.
                transform (syncResult, monitor);
                //2
                monitor.worked(1);
                // Decorations are UI state, so the refresh is posted to the display thread without
                // waiting for it.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        JenerateITEclipseDecorator decorator = JenerateITEclipseDecorator.getDecorator();
                        if (decorator != null) decorator.refreshResource(new IResource[] {syncResult.getTargetFile()});
                    }
                });
                //3
                monitor.worked(1);
            } finally {
                time = System.currentTimeMillis() - time;
                monitor.done();
            }
            return Status.OK_STATUS;
        }
        
    }
    
    /**
     * Transforms every collected target in one job under the workspace root rule, so no other job
     * holding a conflicting workspace rule runs at the same time.
     */
    private class TargetsGenerationJob extends TargetGenerationJobBase {

        public TargetsGenerationJob() {
            super("Transform targets");
            this.setRule(ResourcesPlugin.getWorkspace().getRoot());
        }

        @Override
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            
            long time = System.currentTimeMillis();
            try {
                // Four units per target, matching what transform reports for a target on its
                // normal and skip paths.
                monitor.beginTask(getName(), synchronizationResult.size() * 4);

                final List<IResource> resourcesToDecorate = new ArrayList<IResource>();
                try {
                    
                    for (SynchronizedTargetResult syncResult : synchronizationResult) {
                        if (monitor.isCanceled()) return Status.CANCEL_STATUS;
                        // A CoreException from transform, such as a cancellation, ends the loop;
                        // targets already handled are still redrawn by the finally block.
                        transform(syncResult, monitor);
                        resourcesToDecorate.add(syncResult.getTargetFile());
                    }
                } finally {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            JenerateITEclipseDecorator decorator = JenerateITEclipseDecorator.getDecorator();
                            if (decorator != null) decorator.refreshResource(resourcesToDecorate.toArray(new IResource[resourcesToDecorate.size()]));
                        }
                    });
                }
            } finally {
                time = System.currentTimeMillis() - time;
                monitor.done();
            }
            return Status.OK_STATUS;
        }
        
    }
    
    /**
     * Targets of this run in first-insertion order. It also holds targets skipped for markers,
     * because transform filters those out itself.
     */
    private final Set<SynchronizedTargetResult> synchronizationResult = new LinkedHashSet<SynchronizedTargetResult>();
    private final LoadResultList loadResult;
    private final GeneratorNode generator;
    
    /**
     * @param result
     * @param generator
     */
    public TargetListWorkerJob(LoadResultList result, GeneratorNode generator) {
        super("Synchronize Targets");
        this.generator = generator;
        this.loadResult = result;
        this.setRule(ResourcesPlugin.getWorkspace().getRoot());
    }

    /**
     * @return the synchronizationResult
     */
    public Set<SynchronizedTargetResult> getSynchronizationResults() {
        // Read-only view; it still reflects later additions.
        return Collections.unmodifiableSet(synchronizationResult);
    }

    /**
     * @param result
     * @return
     * @see java.util.Set#add(java.lang.Object)
     */
    public boolean addSynchronizationResult(SynchronizedTargetResult result) {
        return synchronizationResult.add(result);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        
        // The preferences are read once, so the whole run uses a single mode.
        final boolean oneJobPerTarget = PreferencesUtil.isOneJobPerFile();
        boolean manualCreatedFile = PreferencesUtil.isWarningIfManual();
        boolean modifiedFile = PreferencesUtil.isWarningIfModified();

        final List<IResource> resourcesToDecorate = new ArrayList<IResource>();
        try {
            for (LoadResult targetResult : loadResult.getResults()) {
                // A malformed reference ends in the URISyntaxException handler, which records the
                // error on the generator.
                URI targetRef = new URI(targetResult.getReference());
                if (monitor.isCanceled()) return Status.CANCEL_STATUS;
                // Looks up the virtual project node that the server named for this target; without
                // it the target cannot be placed, so the run fails.
                VirtualProjectNode vpn = generator.getVirtualProject(targetResult.getVirtualProject());
                if (vpn == null) throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not detect a virtual project '" + targetResult.getVirtualProject() + "'"));
                // The target path parsed from the reference is resolved inside the workspace
                // project linked to that node. A node without a linked project fails here and is
                // reported through the generic handler.
                IFile targetFile = vpn.getWorkspaceProject().getFile(new UriParser(targetRef).getTargetPath().getPath());
                if (targetFile == null) throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not create an IFile for workspace file '" + targetRef + "'"));
                TargetInfo ti = targetResult.getTargetInfo();
                boolean isNewFile = false;
                
                // A missing file is created and marked as generated at once. An existing file
                // loses its old manual and modified markers, so the checks below set them afresh.
                if (!targetFile.exists()) {
                    ResourceUtils.createGenerationResultResource(targetFile);
                    ResourceUtils.markGenerationResource(targetFile);
                    isNewFile = true;
                } else {
                    ModifiedFileMarker.deleteMarker(targetFile);
                    ManualCreatedFileMarker.deleteMarker(targetFile);
                }

                monitor.subTask("sync generation result with eclipse workspace for: " + targetFile.getName());
            
                // Properties already attached to the file are reused after clear and receive the
                // new target and info. Otherwise a new object is created and attached to the file.
                SynchronizedTargetResult stp = (SynchronizedTargetResult)ResourceUtils.getGenerationProperties(targetFile);

                if (stp == null) {
                    stp = new SynchronizedTargetResult(targetRef, targetFile, ti);
                    ResourceUtils.setGenerationProperties(targetFile, stp);
                } else {
                    stp.clear();
                    stp.setTarget(targetRef);
                    stp.setTargetInfo(ti);
                }

                // The target is added before the marker checks, so skipped targets still reach the
                // batch job, where transform passes over them because of their markers.
                this.synchronizationResult.add(stp);
                if (monitor.isCanceled()) return Status.CANCEL_STATUS;
                if (isNewFile) stp.markContentNew();
                else {
                    // if the resource is not marked as generated -> mark it as manual created
                    if (ResourceUtils.isResourceGenerated(targetFile) == false && manualCreatedFile) {
                        ManualCreatedFileMarker.createMarker(targetFile);
                        continue;
                    }
                    // In the same way, a locally modified file is flagged and skipped when the
                    // modified warning is on.
                    if (stp.isContentModified() && modifiedFile) {
                        ModifiedFileMarker.createMarker(targetFile);
                        continue;
                    }
                    ResourceUtils.markGenerationResource(targetFile);
                }

                // Brings the workspace in line with the file on disk before its content is read
                // for the server.
                if (!targetFile.isSynchronized(IResource.DEPTH_ZERO)) {
                    //Resource is not in sync -> an external program has changed it
                    targetFile.refreshLocal(IResource.DEPTH_ZERO, null);
    
                }

                
                // In per-target mode, each file is redrawn and gets its own job at once. In batch
                // mode it is only collected for the finally block.
                if (oneJobPerTarget) {
                    Display.getDefault().asyncExec(new  Runnable() {
                        public void run() {
                            JenerateITEclipseDecorator decorator = JenerateITEclipseDecorator.getDecorator();
                            if (decorator != null) decorator.refreshResource(new IResource[] {targetFile});
                        }    
                    });
                    new TargetGenerationJob(stp).schedule();
                } else {
                    resourcesToDecorate.add(stp.getTargetFile());
                }
            }
        } catch (URISyntaxException e) {
            // Both handlers record the failure on the generator node before wrapping it; the
            // Throwable handler also re-wraps the CoreExceptions thrown above.
            generator.setError(e);
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error whilre read target load result from Server" , e));
        } catch (Throwable t) {
            generator.setError(t);
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error whilre read target load result from Server" , t));
        } finally {
            // This runs on cancellation and on error too, so in batch mode the targets collected
            // so far are redrawn and transformed even when the loop stopped early.
            if (!oneJobPerTarget) {
                Display.getDefault().asyncExec(new  Runnable() {
                    public void run() {
                        JenerateITEclipseDecorator decorator = JenerateITEclipseDecorator.getDecorator();
                        if (decorator != null) decorator.refreshResource(resourcesToDecorate.toArray(new IResource[resourcesToDecorate.size()]));
                    }    
                });
                new TargetsGenerationJob().schedule();
            }
        }
        
        return Status.OK_STATUS;
    }
    
}
