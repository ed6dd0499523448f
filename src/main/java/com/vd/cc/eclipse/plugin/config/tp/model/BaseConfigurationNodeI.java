package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.Set;

/**
 * Interface for root/configuration node.
 *
 * @param <P> type of parent node, can use {@link Object} as type
 * @param <C> type of child node
 */
public interface BaseConfigurationNodeI<P,C>
{
  /**
   * This method return parent of generic type P.
   * @return reference to parent or null if parent is not specialized type
   */
  P getParent();
  
  /**
   * This method returns a set with child elements.
   * @return set of child elements, can be empty if no child exists
   */
  Set<C> getChildren();

  /**
   * This method append the specified Child. If Child exists in parent children
   * list nothing is done and method return <code>false</code>.
   * @param child Child to be appended to this node. Must not be <code>null</code>.
   * @return <code>true</code> if Child was append to this node, else <code>false</code>. 
   */
  boolean addChild(C child);
  
  /**
   * This method removes the specified Child. If Child not exists nothing is done
   * and method return <code>false</code>.
   * @param child to be removed, must not be <code>null</code>.
   * @return <code>true</code> if Child was removed, else <code>false</code>.
   */
  boolean removeChild(C child);
  
  /**
   * This method return <code>true</code> if tree is valid else return <code>false</code>.
   * @return <code>false</code> if configuration is not complete, else <code>true</code>
   */
  boolean isValid();
}
