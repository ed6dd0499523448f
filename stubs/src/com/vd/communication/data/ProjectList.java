/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

import java.util.List;

public class ProjectList {

  private final List<Project> projects;

  public ProjectList(List<Project> projects) {
    this.projects = projects;
  }

  public List<Project> getProjects() {
    return projects;
  }
}
