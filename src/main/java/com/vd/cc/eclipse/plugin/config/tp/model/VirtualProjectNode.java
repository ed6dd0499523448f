/*
 * Links a remote virtual project to an Eclipse workspace project under a generator node. The
 * workspace project is stored only as a name in the element's "project" attribute. The remote
 * VirtualProject is held in memory only and is lost when the node is rebuilt from its element.
 * isValid needs both.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.communication.data.VirtualProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.jenerateit.util.StringTools;
import org.w3c.dom.Element;

/**
 * The tree node for the virtual project completion state of a remote TP virtual project.
 *
 */
public class VirtualProjectNode extends IdNameNode<GeneratorNode, BaseConfigurationNodeI<?, ?>> {

    private VirtualProject remoteVirtualProject = null;
    
    /**
     * Appends a new child element to the parent's element, so the node is in the persisted
     * document before id and name are written.
     */
    public VirtualProjectNode(GeneratorNode parent, Long id, String name) {
        this(parent, (Element)parent.getNode().appendChild(parent.getNode().getOwnerDocument().createElement(VirtualProjectNode.class.getSimpleName())));
        this.setId(id);
        this.setName(name);
    }

    public VirtualProjectNode(GeneratorNode parent, Element node) {
        super(parent, node);
        parent.addChild(this);
    }

    @Override
    public boolean isValid() {
        // getProject returns a handle whether or not such a project exists, so this only checks
        // that a name is stored.
        if (remoteVirtualProject != null && getWorkspaceProject() != null) {
            return true;
        }
        return false;
    }
    
    public IProject getWorkspaceProject() {
        String projectName = node.getAttribute("project");
        if (StringTools.isText(projectName)) return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        return null;
    }

    /**
     * Null removes the attribute; a project whose name is already stored leaves the element
     * untouched.
     */
    public void setWorkspaceProject(IProject workspaceProject) {
        IProject old = getWorkspaceProject();
        if (workspaceProject == null) node.removeAttribute("project");
        else if (old == null || old.getName().compareTo(workspaceProject.getName()) != 0) node.setAttribute("project", workspaceProject.getName());
    }
    
    public VirtualProject getRemoteVirtualProject() {
        return remoteVirtualProject;
    }

    public void setRemoteVirtualProject(VirtualProject remoteVirtualProject) {
        this.remoteVirtualProject = remoteVirtualProject;
    }

}
