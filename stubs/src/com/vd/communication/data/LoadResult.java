/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

/** One target that a load found. */
public class LoadResult {

  private final String reference;
  private final long virtualProject;
  private final TargetInfo targetInfo;

  public LoadResult(String reference, long virtualProject, TargetInfo targetInfo) {
    this.reference = reference;
    this.virtualProject = virtualProject;
    this.targetInfo = targetInfo;
  }

  public String getReference() {
    return reference;
  }

  public long getVirtualProject() {
    return virtualProject;
  }

  public TargetInfo getTargetInfo() {
    return targetInfo;
  }
}
