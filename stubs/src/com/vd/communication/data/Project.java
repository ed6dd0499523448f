/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

import java.util.List;

public class Project {

  private final long id;
  private final String name;
  private final List<Generator> generators;

  public Project(long id, String name, List<Generator> generators) {
    this.id = id;
    this.name = name;
    this.generators = generators;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<Generator> getGenerators() {
    return generators;
  }
}
