package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.communication.data.Project;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tree node for the project completion state of a remote TP project.
 *
 */
public class ProjectNode extends ServerReferenceNode<IdNameNode<?, ?>, GeneratorNode> {

    private Project remoteProject = null;
    
    public ProjectNode (Long id, String name) throws CoreException {
        // Creates a new element named after this class, appends it under the shared configuration
        // node and wraps it, so the node is part of the persisted configuration before id and name
        // are set. It registers itself, so the configuration hands out this node for the element.
        this((Element)ProjectConfiguration.get().configNode.appendChild(ProjectConfiguration.get().configNode.getOwnerDocument().createElement(ProjectNode.class.getSimpleName())));
        ProjectConfiguration.get().projectMap.put(getNode(), this);
        this.setId(id);
        this.setName(name);
    }
    
    /**
     * Rebuilds the node from stored XML: every direct child element named after GeneratorNode
     * becomes a GeneratorNode child; text nodes and other elements are skipped.
     */
    public ProjectNode (Element node) {
        super(null, node);
        NodeList childs = node.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
            Node n = childs.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                if (GeneratorNode.class.getSimpleName().compareTo(n.getNodeName()) == 0) {
                    Element e = Element.class.cast(n);
                    new GeneratorNode(this, e);
                }
            }
        }
    }
    
    @Override
    public boolean isValid() {
        // A project is valid only once a remote project is bound and every generator child is
        // valid; with no generators it is valid as soon as the remote project is set.
        if (remoteProject != null) {
            for (GeneratorNode generator : this.getChildren()) {
                if (!generator.isValid()) return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Walks up the parent chain to the nearest ProjectNode; returns null when the chain ends
     * without one. The argument itself must not be null.
     */
    public static final ProjectNode getRootNode (BaseConfigurationNodeI<?, ?> node) {
        if (ProjectNode.class.isInstance(node)) return ProjectNode.class.cast(node);
        else if (node.getParent() != null) return getRootNode(BaseConfigurationNodeI.class.cast(node.getParent()));
        else return null;
    }

    @Override
    public void runNode(IProgressMonitorSubTask monitor) throws CoreException {
        // The node does no work of its own; it only refuses to run until a remote project has been
        // set.
        if (remoteProject == null) throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote project set"));
    }

    public Project getRemoteProject() {
        return remoteProject;
    }

    public void setRemoteProject(Project remoteProject) {
        this.remoteProject = remoteProject;
    }
    
}
