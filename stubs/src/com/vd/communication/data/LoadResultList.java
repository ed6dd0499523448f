/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

import java.util.List;

public class LoadResultList extends ResultMessageType {

  private final List<LoadResult> results;

  public LoadResultList(List<LoadResult> results, long time, long cpu, long user, long in, long out, int info, int warning, int error) {
    super(time, cpu, user, in, out, info, warning, error);
    this.results = results;
  }

  public List<LoadResult> getResults() {
    return results;
  }
}
