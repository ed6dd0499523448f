/*
 * Stand-in for the server's communication library (not the real one). The server is not rebuilt:
 * this connector reads its projects from a data file and generates the targets itself.
 */
package com.vd.communication;

import com.vd.communication.data.Generator;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TargetInfo;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.data.VirtualProject;
import com.vd.communication.exception.TargetNotCachedException;
import com.vd.communication.exception.VirtualDeveloperException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data file reads
 * {@code <server><project id name><generator id name [oneOff] [doNotWrite] [text]><virtualproject id name/>}.
 * A load gives one target per model and virtual project; a transform writes a header line naming
 * model, generator and virtual project, then the model's text (a blank model gives an empty target).
 */
public class Connector {

  /** How long the server keeps a generated content, in milliseconds. */
  public static final long CACHE_MILLIS = 10 * 60 * 1000L;

  private record Target(long projectId, long generatorId, String model, byte[] content, Generator generator,
      VirtualProject virtualProject) {
  }

  /** Time, cpu and user time at the start of a call, in nanoseconds. */
  private static final class Measure {
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private final long time = System.nanoTime();
    private final long cpu = threads.getCurrentThreadCpuTime();
    private final long user = threads.getCurrentThreadUserTime();
  }

  private final File data;
  private final Map<String, Target> loaded = new HashMap<>();
  private final Map<String, byte[]> cache = new HashMap<>();

  public Connector(File data) {
    this.data = data;
  }

  /** Reads the projects afresh from the data file. */
  public ProjectList getProjects() {
    List<Project> projects = new ArrayList<>();
    try {
      Element server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
      for (Element p : elements(server, "project")) {
        List<Generator> generators = new ArrayList<>();
        for (Element g : elements(p, "generator")) {
          List<VirtualProject> virtualProjects = new ArrayList<>();
          for (Element vp : elements(g, "virtualproject")) {
            virtualProjects.add(new VirtualProject(Long.parseLong(vp.getAttribute("id")), vp.getAttribute("name")));
          }
          TargetInfo info = new TargetInfo(Boolean.parseBoolean(g.getAttribute("oneOff")),
              Boolean.parseBoolean(g.getAttribute("doNotWrite")), !"false".equals(g.getAttribute("text")));
          generators.add(new Generator(Long.parseLong(g.getAttribute("id")), g.getAttribute("name"), info, virtualProjects));
        }
        projects.add(new Project(Long.parseLong(p.getAttribute("id")), p.getAttribute("name"), generators));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Error while read the server data '" + data + "'", e);
    }
    return new ProjectList(projects);
  }

  private static List<Element> elements(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
        elements.add((Element) children.item(i));
      }
    }
    return elements;
  }

  private Project project(long projectId) throws VirtualDeveloperException {
    for (Project p : getProjects().getProjects()) {
      if (p.getId() == projectId) return p;
    }
    throw new VirtualDeveloperException("The server holds no project " + projectId);
  }

  /** Drops every loaded target and every cached content. */
  public synchronized void reset() {
    loaded.clear();
    cache.clear();
  }

  public synchronized void startTransaction(long projectId) throws VirtualDeveloperException {
    project(projectId);
  }

  /**
   * Loads the models, the workspace path of each with its bytes, for a generator.
   * @return one target per model and virtual project of the generator
   */
  public synchronized LoadResultList load(long projectId, long generatorId, Map<String, byte[]> models)
      throws VirtualDeveloperException, IOException {
    Measure m = new Measure();
    Generator generator = null;
    for (Generator g : project(projectId).getGenerators()) {
      if (g.getId() == generatorId) generator = g;
    }
    if (generator == null) throw new VirtualDeveloperException("The project " + projectId + " has no generator " + generatorId);
    List<LoadResult> results = new ArrayList<>();
    long in = 0;
    int warnings = 0;
    int errors = 0;
    for (Map.Entry<String, byte[]> model : models.entrySet()) {
      in += model.getValue().length;
      if (generator.getTargetInfo().isText()) {
        try {
          if (decode(model.getValue()).isBlank()) warnings++;
        } catch (CharacterCodingException e) {
          errors++;
        }
      }
      String fileName = model.getKey().substring(model.getKey().lastIndexOf('/') + 1);
      for (VirtualProject vp : generator.getVirtualprojects()) {
        try {
          String path = "/" + projectId + "/" + generatorId + "/" + vp.getId() + "/" + generator.getName().toLowerCase() + "/" + fileName;
          String reference = new URI("vd", null, path, null).toString();
          loaded.put(reference, new Target(projectId, generatorId, model.getKey(), model.getValue(), generator, vp));
          results.add(new LoadResult(reference, vp.getId(), generator.getTargetInfo()));
        } catch (URISyntaxException e) {
          throw new VirtualDeveloperException("Error while make a target reference", e);
        }
      }
    }
    return new LoadResultList(results, System.nanoTime() - m.time, cpu(m), user(m), in, 0L, models.size(), warnings, errors);
  }

  private static String decode(byte[] bytes) throws CharacterCodingException {
    return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
  }

  private static long cpu(Measure m) {
    return m.threads.getCurrentThreadCpuTime() - m.cpu;
  }

  private static long user(Measure m) {
    return m.threads.getCurrentThreadUserTime() - m.user;
  }

  /** @return the target loaded for that project and generator, or null */
  private Target loaded(long projectId, long generatorId, URI target) {
    Target t = loaded.get(target.toString());
    return t != null && t.projectId() == projectId && t.generatorId() == generatorId ? t : null;
  }

  /**
   * Generates a loaded target and compares it with the content sent, or, with none sent, with the
   * content cached for it.
   * @throws TargetNotCachedException if no content was sent and none is cached
   */
  public synchronized TransformationResult transform(long projectId, long generatorId, URI target,
      Map<String, String> requestParams, InputStream content) throws VirtualDeveloperException, IOException {
    Measure m = new Measure();
    Target t = loaded(projectId, generatorId, target);
    if (t == null) {
      throw new VirtualDeveloperException("The target '" + target + "' was not loaded");
    }
    byte[] previous = content != null ? content.readAllBytes() : cache.get(target.toString());
    if (previous == null) throw new TargetNotCachedException("The server holds no content for '" + target + "'");
    byte[] generated = t.content();
    if (t.generator().getTargetInfo().isText()) {
      String text;
      try {
        text = decode(t.content());
      } catch (CharacterCodingException e) {
        throw new VirtualDeveloperException("The model '" + t.model() + "' is not UTF-8 text", e);
      }
      String charset = requestParams != null ? requestParams.get("charset") : null;
      generated = (text.isBlank() ? "" : "// generated from " + t.model() + " by " + t.generator().getName() + " for "
          + t.virtualProject().getName() + "\n" + text).getBytes(charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8);
    }
    cache.put(target.toString(), generated);
    TransformationResult.Response response = new TransformationResult.Response(System.currentTimeMillis() + CACHE_MILLIS,
        t.generator().getTargetInfo(), true, Arrays.equals(previous, generated), generated.length == 0);
    return new TransformationResult(response, System.nanoTime() - m.time, cpu(m), user(m), content != null ? previous.length : 0,
        generated.length, 1, generated.length == 0 ? 1 : 0, 0);
  }

  /** @return the content last generated for the target */
  public synchronized InputStream getTargetContent(Long projectId, Long generatorId, URI target) throws VirtualDeveloperException {
    byte[] content = cache.get(target.toString());
    if (loaded(projectId, generatorId, target) == null || content == null) {
      throw new TargetNotCachedException("The server holds no content for '" + target + "'");
    }
    return new ByteArrayInputStream(content);
  }
}
