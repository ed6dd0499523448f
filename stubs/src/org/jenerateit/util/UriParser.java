/* Stand-in for the core plug-in's utility package (not the real one): reads the target references the server makes. */
package org.jenerateit.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A target reference reads "vd:/projectId/generatorId/virtualProjectId/path/of/target".
 */
public class UriParser {

  private final URI reference;

  public UriParser(URI reference) {
    this.reference = reference;
  }

  /** @return a relative URI whose path is the target's path inside its virtual project */
  public URI getTargetPath() throws URISyntaxException {
    String[] parts = reference.getPath().split("/", 5);
    if (parts.length < 5 || parts[4].isEmpty()) {
      throw new URISyntaxException(reference.toString(), "not a target reference");
    }
    return new URI(null, null, parts[4], null);
  }
}
