/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

public class TargetInfo {

  private final boolean oneOff;
  private final boolean doNotWrite;
  private final boolean text;

  public TargetInfo(boolean oneOff, boolean doNotWrite, boolean text) {
    this.oneOff = oneOff;
    this.doNotWrite = doNotWrite;
    this.text = text;
  }

  /** @return true for a target that is written once and never overwritten */
  public boolean isOneOff() {
    return oneOff;
  }

  public boolean isDoNotWrite() {
    return doNotWrite;
  }

  public boolean isText() {
    return text;
  }
}
