/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.data;

public class TransformationResult extends ResultMessageType {

  /** What the server says of the transformed target. */
  public static class Response {
    private final long cacheTime;
    private final TargetInfo targetInfo;
    private final boolean transformed;
    private final boolean contentEquals;
    private final boolean contentEmpty;

    public Response(long cacheTime, TargetInfo targetInfo, boolean transformed, boolean contentEquals, boolean contentEmpty) {
      this.cacheTime = cacheTime;
      this.targetInfo = targetInfo;
      this.transformed = transformed;
      this.contentEquals = contentEquals;
      this.contentEmpty = contentEmpty;
    }

    /** @return the time in milliseconds until which the server keeps the content */
    public long getCacheTime() {
      return cacheTime;
    }

    public TargetInfo getTargetInfo() {
      return targetInfo;
    }

    public boolean isTransformed() {
      return transformed;
    }

    /** @return true if the new content equals the content sent or cached */
    public boolean isContentEquals() {
      return contentEquals;
    }

    public boolean isContentEmpty() {
      return contentEmpty;
    }
  }

  private final Response response;

  public TransformationResult(Response response, long time, long cpu, long user, long in, long out, int info, int warning, int error) {
    super(time, cpu, user, in, out, info, warning, error);
    this.response = response;
  }

  public Response getResponse() {
    return response;
  }
}
