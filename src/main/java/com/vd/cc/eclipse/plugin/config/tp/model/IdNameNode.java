package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jenerateit.util.StringTools;
import org.w3c.dom.Element;

/**
 * A configuration node with the id and name of its server counterpart, kept as
 * attributes of its element.
 *
 * @param <P> type of parent node
 * @param <C> type of child node
 */
public abstract class IdNameNode<P, C> extends BaseConfigurationNode<P, C>
{
  private static final String ID = "id";
  private static final String NAME = "name";

  public IdNameNode(P parent, Element node) {
    super(parent, node);
  }

  /**
   * @return the id, or <code>null</code> if the element has none
   */
  public Long getId() {
    String id = node.getAttribute(ID);
    // A missing or blank id gives null; spaces around the digits are trimmed, and other
    // non-numeric text makes Long.valueOf throw NumberFormatException.
    return StringTools.isText(id) ? Long.valueOf(id.trim()) : null;
  }

  public void setId(Long id) {
    // Null removes the attribute rather than writing an empty one, so getId reads null again.
    if(id == null) node.removeAttribute(ID);
    else node.setAttribute(ID, id.toString());
  }

  /**
   * @return the name, or <code>null</code> if the element has none
   */
  public String getName() {
    // getAttribute alone cannot tell a missing attribute from an empty one; hasAttribute makes a
    // missing name null.
    return node.hasAttribute(NAME) ? node.getAttribute(NAME) : null;
  }

  public void setName(String name) {
    if(name == null) node.removeAttribute(NAME);
    else node.setAttribute(NAME, name);
  }

  /**
   * @throws CoreException thrown if id or name is missing
   */
  public void checkIdAndName() throws CoreException {
    // The name must pass StringTools.isText, not merely be present.
    if(getId() == null || !StringTools.isText(getName()))
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The configuration node '" + node.getNodeName() + "' has no id or no name"));
  }
}
