package com.vd.cc.eclipse.plugin.server;

import com.vd.cc.eclipse.plugin.Activator;
import com.vd.communication.Connector;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Gives the one connector to the server, created on first use.
 */
public class ConnectionFactory
{
  /** The system property that points the connector at the server's data. */
  public static final String SERVER_DATA_PROPERTY = "com.vd.cc.server.data";

  /**
   * Shared by every caller; once created it is never replaced.
   */
  private static Connector connector = null;

  /**
   * Returns the connector to the server.
   * @return the connector, not <code>null</code>
   * @throws CoreException thrown if the server setting is missing
   */
  public static synchronized Connector getConnector() throws CoreException {
    // Synchronized so two first calls at once cannot create two connectors.
    if(connector == null) {
      String data = System.getProperty(SERVER_DATA_PROPERTY);
      // Nothing is cached on failure, so a later call succeeds once the property is set.
      if(data == null)
        throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The setting '" + SERVER_DATA_PROPERTY + "' that names the server is missing"));
      connector = new Connector(new File(data));
    }
    return connector;
  }
}
