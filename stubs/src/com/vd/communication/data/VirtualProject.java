/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

public class VirtualProject {

  private final long id;
  private final String name;

  public VirtualProject(long id, String name) {
    this.id = id;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
