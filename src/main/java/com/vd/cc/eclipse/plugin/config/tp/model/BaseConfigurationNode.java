package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A tree node over an element of the configuration document.
 *
 * @param <P> type of parent node
 * @param <C> type of child node
 */
public abstract class BaseConfigurationNode<P, C> implements BaseConfigurationNodeI<P, C>
{
  private final P parent;
  /**
   * LinkedHashSet keeps children in the order they were added and holds each at most once, so
   * addChild returns false for a child already present.
   */
  private final Set<C> children = new LinkedHashSet<>();
  /** The element of the configuration document this node stands for. */
  protected final Element node;

  /**
   * @param parent the parent node, can be <code>null</code>
   * @param node the element of this node, must not be <code>null</code>
   */
  public BaseConfigurationNode(P parent, Element node) {
    this.parent = parent;
    this.node = node;
  }

  /**
   * @return the element of this node
   */
  public Element getNode() {
    return node;
  }

  @Override
  public P getParent() {
    return parent;
  }

  @Override
  public Set<C> getChildren() {
    // Callers get a read-only view; every change has to go through addChild or removeChild.
    return Collections.unmodifiableSet(children);
  }

  @Override
  public boolean addChild(C child) {
    return children.add(child);
  }

  /**
   * The element of a removed child is taken out of the document too, so the removal is saved.
   * @see com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNodeI#removeChild(java.lang.Object)
   */
  @Override
  public boolean removeChild(C child) {
    if(!children.remove(child))
      return false;
    
    if(child instanceof BaseConfigurationNode) {
      Element e = ((BaseConfigurationNode<?, ?>) child).getNode();
      // The element is detached only while it is still a direct child of this node's element; an
      // element placed elsewhere stays in the document.
      if(e.getParentNode() == node) node.removeChild(e);
    }
    return true;
  }
}
