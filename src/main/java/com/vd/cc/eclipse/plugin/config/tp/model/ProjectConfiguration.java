package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * This class provide dynamic access to the project nodes of the configuration
 * file. Every change of the document is written back to the file.
 */
public class ProjectConfiguration
{
  private static ProjectConfiguration instance = null;

  /**
   * Returns the instance of project configuration.
   * 
   * @return configuration instance
   * @throws CoreException thrown if virtual developer configuration xml structure has errors
   */
  public static ProjectConfiguration get() throws CoreException {
    // instance is set only once the constructor has read the file, so a failed read is tried
    // again on the next call.
    if(instance == null) instance = new ProjectConfiguration();
    
    return instance;
  }

  private final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  protected final Element configNode;
  protected final Map<Element, ProjectNode> projectMap = new LinkedHashMap<>();

  /**
   * Create a new Virtual Developer root configuration.
   * If configuration does not exist, a new configuration is created.
   * 
   * @throws CoreException thrown on error
   */
  private ProjectConfiguration() throws CoreException
  {
    IPath path = Activator.getDefault().getStateLocation().append("projectconfiguration").addFileExtension("xml");
    final File file = org.eclipse.core.runtime.URIUtil.toFile(URIUtil.toURI(path));
    
    try {
      if(!file.exists()) {
        // A missing file is seeded with an empty configuration root so parsing never fails on
        // first use.
        file.createNewFile();

        FileOutputStream fos = new FileOutputStream(file);
        fos.write("<configuration></configuration>".getBytes());
        fos.flush();
        fos.close();
      }
      
      dbf.setValidating(false);
      dbf.setNamespaceAware(false);
      dbf.setIgnoringComments(true);
      // Doctype declarations are rejected and entity references not expanded when parsing.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setExpandEntityReferences(false);

      DocumentBuilder db = dbf.newDocumentBuilder();
      final Document doc = db.parse(file);
      this.configNode = doc.getDocumentElement();
      
      // If the DOM does not support events, changes are not written back to the file.
      if(EventTarget.class.isInstance(doc)) {
        EventTarget t = EventTarget.class.cast(doc);

        // write the document back to the file on every change
        t.addEventListener("DOMSubtreeModified", new EventListener()
        {
          @Override
          public void handleEvent(Event evt)
          {
            try {
              DOMSource source = new DOMSource(doc);

              FileOutputStream fos = new FileOutputStream(file);
              Result result = new StreamResult(fos);
              Transformer transformer = TransformerFactory.newInstance().newTransformer();

              transformer.setOutputProperty(OutputKeys.INDENT, "yes");
              
              transformer.transform(source, result);    
              
              fos.flush();
              fos.close();
            }
            catch (Exception e) {
              Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while write virtual developer configuration file", e));
            }
          }
        }, false);
      }
    }
    catch (Throwable t) {
      throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while read virtual developer configuration file", t));
    }
  }

  /**
   * This method return all project node registered in current installation.
   * Project nodes without id are removed from the configuration.
   * @return set with project configuration. Set is not null and can have no elements.
   */
  public Set<ProjectNode> getProjects()
  {
    Set<ProjectNode> projects = new LinkedHashSet<>();
    
    NodeList childs = configNode.getChildNodes();
    for(int i = 0; i<childs.getLength(); i++) {
      Node child = childs.item(i);

      // We want check any element
      if(child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      if(ProjectNode.class.getSimpleName().compareTo(child.getNodeName()) == 0) {
        // Already wrapped elements reuse their ProjectNode, so repeated calls return the same
        // instances.
        if(projectMap.containsKey(child)) {
          projects.add(projectMap.get(child));
        } else {
          Element e = Element.class.cast(child);
          ProjectNode pn = new ProjectNode(e);

          if(pn.getId() != null) {
            projectMap.put(e, pn);
            projects.add(projectMap.get(child));
          } else {
            // A project element without id is removed from the document, which also rewrites the
            // file.
            configNode.removeChild(child);
            // the following siblings move up by one, so the next one stands at i again
            i--;
          }
        }
      }
    }
    
    return projects;
  }
}
