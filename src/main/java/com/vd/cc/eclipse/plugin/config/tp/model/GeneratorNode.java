package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.dialog.ModelAccessResourceDialog;
import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.job.TargetListWorkerJob;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.communication.data.Generator;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ResultMessageType;
import com.vd.communication.exception.VirtualDeveloperException;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This configuration node inform the server witch models should be
 * loaded for a specific output generator.
 */
public class GeneratorNode extends ServerReferenceNode<ProjectNode,VirtualProjectNode>
{
  /**
   * Until a remote generator is set, isValid is false and runNode throws.
   */
  private Generator remoteGenerator = null;
  /**
   * The statistics below are zeroed at the start of runNode and then only grow through the add
   * methods.
   */
  private int targets = 0;
  private long timeCpu = 0L;
  private long timeUser = 0L;
  private long time = 0L;
  private long memoryIn = 0L;
  private long memoryOut = 0L;
  private int infoMessages = 0;
  private int warningMessages = 0;
  private int errorMessages = 0;
  /**
   * Map of model location files to their configuration nodes.
   */
  private final Map<IFile, Node> modelLocations = new LinkedHashMap<>();
  
  /**
   * Create a new generator and creates a new node.
   * @param parent Must not be <code>null</code>.
   * @param id the id
   * @param name the name
   */
  public GeneratorNode(ProjectNode parent, Long id, String name) {
    // Creates a new GeneratorNode element under the parent's element, then reuses the reading
    // constructor, which also registers this node with the parent.
    this(parent,(Element)parent.getNode().appendChild(parent.getNode().getOwnerDocument().createElement(GeneratorNode.class.getSimpleName())));
    
    setId(id);
    setName(name);
  }
  
  /**
   * Read a node description from specific node.
   * @param parent Must not be <code>null</code>.
   * @param node must not be <code>null</code>
   */
  public GeneratorNode(ProjectNode parent, Element node) {
    super(parent, node);
    // Registration happens before the children are read, so child virtual projects see a parent
    // already in the tree.
    parent.addChild(this);
    
    NodeList childs = node.getChildNodes();
    for(int i = 0; i<childs.getLength(); i++) {
      Node child = childs.item(i);
      
      // We want check any element
      if(child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      
      if("modellocation".compareTo(child.getNodeName()) == 0) {
        URI uri;
        try {
          // The element text is taken as a workspace path, for example "/proj/model.xml"; an
          // unparsable entry is logged and skipped, not fatal.
          uri = new URI("file", null, child.getTextContent(), null);
          IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(URIUtil.toPath(uri));
          
          // The element is kept with the file so setModelLocations can later remove exactly that
          // element.
          modelLocations.put(file, child);
        }
        catch (Throwable t) {      
          Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while read model locattion '" + child.toString() + "'", t));
        }
      }
      else if(VirtualProjectNode.class.getSimpleName().compareTo(child.getNodeName()) == 0) {
        Element e = Element.class.cast(child);
        // The child constructor is expected to attach itself to this node; the returned instance
        // is not kept here.
        new VirtualProjectNode(this, e);
      }
    }
  }
  
  /**
   * This generator node needs a logical reference to a server generator class
   * and a model location, otherwise method return <code>false</code>.
   * @return <code>true</code> if this node with its children is valid, <code>false</code> if not
   * @see com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNodeI#isValid() parent method
   */
  public boolean isValid() {
    // Valid only with a remote generator, at least one model location and every virtual project
    // child valid.
    if(remoteGenerator == null || modelLocations.isEmpty())
    return false;
    
    for(VirtualProjectNode vp : getChildren())
      if(!vp.isValid()) return false;
    
    return true;
  }
  
  /**
   * Returns the list with specific model locations.
   * @return reference to model location, not <code>null</code>
   */
  public Set<IFile> getModelLocations() {
    // Read-only view of the live key set; it reflects later changes to the locations.
    return Collections.unmodifiableSet(modelLocations.keySet());
  }
  
  /**
   * This method set the specific model location to specified set. Old locations
   * are removed.
   * 
   * @param modelLocations must not be <code>null</code>
   */
  public void setModelLocations(Set<IFile> modelLocations) {
    // Only the difference is applied, so unchanged locations keep their existing elements.
    // Example: current {a,b}, new {b,c} inserts c and removes a.
    Set<IFile> filesToInsert = new LinkedHashSet<>(modelLocations);
    filesToInsert.removeAll(this.modelLocations.keySet());
    
    Set<IFile> filesToRemove = new LinkedHashSet<>(this.modelLocations.keySet());
    filesToRemove.removeAll(modelLocations);
    
    for(IFile file : filesToInsert) {
      Element e = this.node.getOwnerDocument().createElement("modellocation");
      // The device is dropped and segments joined with "/", giving a path such as
      // "/proj/model.xml" that the reading constructor parses back.
      IPath path = file.getFullPath().setDevice(null);
      StringBuffer sb = new StringBuffer();
      
      for(String segment : path.segments())
        sb.append("/").append(segment);
      
      e.setTextContent(sb.toString());
      // Each DOM change can trigger a write of the configuration file through the document
      // listener.
      this.node.appendChild(e);
      this.modelLocations.put(file, e);
    }
    
    for(IFile file : filesToRemove) {
      Node n = this.modelLocations.get(file);
      
      this.node.removeChild(n);
      this.modelLocations.remove(file);
    }
  }
  
  /**
   * This method run node and load receive result from server.
   * It schedules a target list worker job for the received result.
   * 
   * @param monitor reference to progress monitor
   * @throws CoreException thrown if any error occurred
   * @see com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerJobI#runNode(IProgressMonitorSubTask)
   */
  public void runNode(IProgressMonitorSubTask monitor) throws CoreException {
    checkIdAndName();
    
    if(getParent().getRemoteProject() == null)
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote project set"));
    
    if(remoteGenerator == null)
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote generator set"));
    
    // Counters are cleared here before loading, so one run starts from zero.
    targets = 0;
    timeCpu = 0;
    timeUser = 0;
    time = 0;
    memoryIn = 0;
    memoryOut = 0;
    infoMessages = 0;
    warningMessages = 0;
    errorMessages = 0;
    
    try {
      LoadResultList result = ConnectionFactory.getConnector().load(getParent().getRemoteProject().getId(),getRemoteGenerator().getId(), ModelAccessResourceDialog.getModelContent(getModelLocations()));
      // A null result ends the run without error and without scheduling a worker job.
      if(result == null) return;
      
      // Target count and statistics are taken before the worker job is scheduled.
      addTargets(result.getResults().size());
      addResult(result);
      new TargetListWorkerJob(result, this).schedule();
    }
    catch (VirtualDeveloperException e) {
      // Every failure is first recorded with setError, then wrapped in a CoreException.
      setError(e);
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while load targets '" + getId() + "'.", e));
    }
    catch (IOException e) {
      setError(e);
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while load targets '" + getId() + "'.", e));
    }
    catch (Throwable t) {
      setError(t);
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while load targets '" + getId() +"'", t));
    }
  }
  
  /**
   * This method adds the results of a {@link ResultMessageType} to the results.
   * 
   * @see com.vd.communication.data.ResultMessageType#getCpu() time cpu
   * @see com.vd.communication.data.ResultMessageType#getUser() time user
   * @see com.vd.communication.data.ResultMessageType#getTime() file access time
   * @see com.vd.communication.data.ResultMessageType#getIn() used memory of project
   * @see com.vd.communication.data.ResultMessageType#getOut() used memory of current target
   * @see com.vd.communication.data.ResultMessageType#getInfo() info message counter
   * @see com.vd.communication.data.ResultMessageType#getWarning() warning message counter
   * @see com.vd.communication.data.ResultMessageType#getError() error message counter
   * 
   * @param result reference to target message type
   */
  public void addResult(ResultMessageType result) {
    // Values are added to the totals, so several results in one run accumulate.
    addMemoryIn(result.getIn());
    addMemoryOut(result.getOut());
    addTimeCpu(result.getCpu());
    addTime(result.getTime());
    addTimeUser(result.getUser());

    addInfoMessages(result.getInfo());
    addWarningMessages(result.getWarning());
    addErrorMessages(result.getError());
  }
  
  /**
   * The specified generator node return virtual project childs. This method
   * returns the valid virtual project node with the requested VirtualProjectId.
   * 
   * @param id selected virtual project id
   * @return {@link VirtualProjectNode} if exists, else <code>null</code>
   */
  public VirtualProjectNode getVirtualProject(long id)
  {
    // Invalid children are skipped before their remote virtual project is read.
    for(VirtualProjectNode vpn : getChildren())
      if(vpn.isValid() && vpn.getRemoteVirtualProject().getId() == id)
        return vpn;
      
    return null;
  }
  
  /**
   * Return the selected remote generator instance.
   * @return the remoteGenerator
   */
  public Generator getRemoteGenerator() {
    return remoteGenerator;
  }

  /**
   * Setter for remote generator instance.
   * @param remoteGenerator the remoteGenerator to set
   */
  public void setRemoteGenerator(Generator remoteGenerator) {
    this.remoteGenerator = remoteGenerator;
  }

  /**
   * @return the targets
   */

  public int getTargets() {
    return targets;
  }

  /**
   * @param targets number of targets to add
   */

  public void addTargets(int targets) {
    this.targets += targets;
  }

  public long getTimeCpu() {
    return timeCpu;
  }

  public void addTimeCpu(long timeCpu) {
    this.timeCpu += timeCpu;
  }

  public long getTimeUser() {
    return timeUser;
  }

  public void addTimeUser(long timeUser) {
    this.timeUser += timeUser;
  }

  public long getTime() {
    return time;
  }

  public void addTime(long time) {
    this.time += time;
  }

  public long getMemoryIn() {
    return memoryIn;
  }

  public void addMemoryIn(long memoryIn) {
    this.memoryIn += memoryIn;
  }

  public long getMemoryOut() {
    return memoryOut;
  }

  public void addMemoryOut(long memoryOut) {
    this.memoryOut += memoryOut;
  }

  public int getInfoMessages() {
    return infoMessages;
  }

  public void addInfoMessages(int infoMessages) {
    this.infoMessages += infoMessages;
  }

  public int getWarningMessages() {
    return warningMessages;
  }

  public void addWarningMessages(int warningMessages) {
    this.warningMessages += warningMessages;
  }

  public int getErrorMessages() {
    return errorMessages;
  }

  public void addErrorMessages(int errorMessages) {
    this.errorMessages += errorMessages;
  }
}
