/* Stand-in for the core plug-in (not the real one): the state of one target between the server and its file. */
package com.gs.vd.eclipse.core.resources;

import com.vd.communication.data.TargetInfo;
import com.vd.communication.data.TransformationResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class SynchronizedTargetProperties {

  private URI target;
  private final IFile targetFile;
  private TargetInfo targetInfo;
  private boolean contentNew = false;
  private long cacheTime = 0L;
  private TransformationResult response = null;
  /** Digest of the content the plug-in last wrote or accepted; null before the first. */
  private byte[] acceptedDigest = null;
  /** While the watch is off, the modified state stays as it was when it was switched off. */
  private boolean watching = true;
  private boolean modifiedWhenDeactivated = false;

  public SynchronizedTargetProperties(URI target, IFile targetFile, TargetInfo info) {
    this.target = target;
    this.targetFile = targetFile;
    this.targetInfo = info;
  }

  public URI getTarget() {
    return target;
  }

  public void setTarget(URI target) {
    this.target = target;
  }

  public IFile getTargetFile() {
    return targetFile;
  }

  public void setTargetInfo(TargetInfo targetInfo) {
    this.targetInfo = targetInfo;
  }

  /** Starts a new run: drops the response and the new mark and switches the watch on again. */
  public void clear() {
    response = null;
    contentNew = false;
    watching = true;
  }

  public void markContentNew() {
    contentNew = true;
  }

  public boolean isContentNew() {
    return contentNew;
  }

  public void unmarkContentNew() {
    contentNew = false;
  }

  /** @return true if the file changed since the plug-in last wrote or accepted it */
  public boolean isContentModified() {
    if (!watching) return modifiedWhenDeactivated;
    return acceptedDigest != null && !Arrays.equals(acceptedDigest, digest());
  }

  /** Accepts the file's current content as the generated one. */
  public void unmarkContentModified() {
    acceptedDigest = digest();
    watching = true;
  }

  /** The plug-in's own writes that follow are not taken as changes by the user. */
  public void deactivateResourceWatch() {
    modifiedWhenDeactivated = isContentModified();
    watching = false;
  }

  private byte[] digest() {
    if (!targetFile.exists()) return null;
    try (InputStream in = targetFile.getContents(true)) {
      return MessageDigest.getInstance("SHA-256").digest(in.readAllBytes());
    } catch (CoreException | IOException | NoSuchAlgorithmException e) {
      return null;
    }
  }

  public boolean isOneOff() {
    return targetInfo != null && targetInfo.isOneOff();
  }

  public boolean isDoNotWrite() {
    return targetInfo != null && targetInfo.isDoNotWrite();
  }

  public boolean isText() {
    return targetInfo == null || targetInfo.isText();
  }

  public long getCacheTime() {
    return cacheTime;
  }

  public void setCacheTime(long cacheTime) {
    this.cacheTime = cacheTime;
  }

  /** @return what the server's transform takes: the charset the target file is read in */
  public Map<String, String> getRequestParams() {
    String charset;
    try {
      charset = targetFile.getCharset();
    } catch (CoreException e) {
      charset = StandardCharsets.UTF_8.name();
    }
    return Map.of("charset", charset);
  }

  public void setResponse(TransformationResult response) {
    this.response = response;
  }

  public boolean isStateTransformed() {
    return response != null && response.getResponse().isTransformed();
  }

  public boolean isContentEquals() {
    return response != null && response.getResponse().isContentEquals();
  }

  public boolean isContentEmpty() {
    return response != null && response.getResponse().isContentEmpty();
  }
}
