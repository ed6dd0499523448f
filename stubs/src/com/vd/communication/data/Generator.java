/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

import java.util.List;

public class Generator {

  private final long id;
  private final String name;
  private final TargetInfo targetInfo;
  private final List<VirtualProject> virtualprojects;

  public Generator(long id, String name, TargetInfo targetInfo, List<VirtualProject> virtualprojects) {
    this.id = id;
    this.name = name;
    this.targetInfo = targetInfo;
    this.virtualprojects = virtualprojects;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** @return what every target of this generator is */
  public TargetInfo getTargetInfo() {
    return targetInfo;
  }

  public List<VirtualProject> getVirtualprojects() {
    return virtualprojects;
  }
}
