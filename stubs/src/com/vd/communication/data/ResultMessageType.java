/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

/** The figures the server measured for one call: times in nanoseconds, memory in bytes. */
public class ResultMessageType {

  private final long time;
  private final long cpu;
  private final long user;
  private final long in;
  private final long out;
  private final int info;
  private final int warning;
  private final int error;

  public ResultMessageType(long time, long cpu, long user, long in, long out, int info, int warning, int error) {
    this.time = time;
    this.cpu = cpu;
    this.user = user;
    this.in = in;
    this.out = out;
    this.info = info;
    this.warning = warning;
    this.error = error;
  }

  public long getTime() {
    return time;
  }

  public long getCpu() {
    return cpu;
  }

  public long getUser() {
    return user;
  }

  /** @return bytes the server received */
  public long getIn() {
    return in;
  }

  /** @return bytes the server produced */
  public long getOut() {
    return out;
  }

  public int getInfo() {
    return info;
  }

  public int getWarning() {
    return warning;
  }

  public int getError() {
    return error;
  }
}
