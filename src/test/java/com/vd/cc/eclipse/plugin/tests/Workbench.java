/*
 * Helpers shared by the view tests. They run code on the UI thread; find the view, its tree and
 * its actions; walk the configuration tree by names; open context menus and click entries; answer
 * dialogs; and set up workspace projects, model files and the saved files. Most helpers go through
 * ui, which runs code on the display thread with syncExec and rethrows its exception to the
 * caller. waitForJobs joins the JenerateIT job family and then flushes the UI queue, so a test
 * sees the tree after the jobs' updates. Projects are created and opened on demand, so the helpers
 * can be called in any order.
 */
package com.vd.cc.eclipse.plugin.tests;

import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.ProjectConfigurationView;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.IdNameNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/** Drives the view as a user does, and sets up the workspace and the server's data. */
final class Workbench
{
  /**
   * The view is opened with the class name of ProjectConfigurationView as its id.
   */
  static final String VIEW_ID = ProjectConfigurationView.class.getName();

  private Workbench() {
  }

  /** Runs on the UI thread and hands back its result or its failure. */
  static <T> T ui(Callable<T> callable) throws Exception {
    // syncExec takes a Runnable, so the result and the exception come out through one-element
    // arrays.
    Object[] result = new Object[1];
    Exception[] error = new Exception[1];
    Display.getDefault().syncExec(() -> {
      try {
        result[0] = callable.call();
      } catch (Exception e) {
        error[0] = e;
      }
    });
    // Rethrowing on the caller's thread keeps the exception's own type, for example for
    // assertThrows.
    if(error[0] != null) throw error[0];
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  static ProjectConfigurationView view() throws Exception {
    // showView opens the view if it is closed and activates it in either case.
    return ui(() -> (ProjectConfigurationView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(VIEW_ID));
  }

  static TreeViewer viewer() throws Exception {
    // Reads the view's private field treeViewer by reflection, so renaming that field breaks these
    // helpers.
    Field field = ProjectConfigurationView.class.getDeclaredField("treeViewer");
    field.setAccessible(true);
    return (TreeViewer) field.get(view());
  }

  /** @return the view's action of that text, from its tool bar or else its menu */
  static IAction action(String text) throws Exception {
    ProjectConfigurationView view = view();
    // Searches the tool bar first, then the view menu, and returns the first action whose text
    // matches exactly; it returns null if neither has one.
    for(IContributionItem[] items : new IContributionItem[][] { view.getViewSite().getActionBars().getToolBarManager().getItems(), view.getViewSite().getActionBars().getMenuManager().getItems() })
      for(IContributionItem item : items)
        if(item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
          return ((ActionContributionItem) item).getAction();
    return null;
  }

  static void reload() throws Exception {
    IAction reload = action("Reload");
    // run is called inside ui so that the action can update the tree widgets.
    ui(() -> { reload.run(); return null; });
  }

  /** @return the node below the projects reached by these names, or null */
  static IdNameNode<?, ?> node(String... names) throws Exception {
    // Each name picks a node at the current level, starting with the projects. For example,
    // node("Shop", "Java", "shop-web") goes from project to generator to virtual project.
    Collection<?> level = ProjectConfiguration.get().getProjects();
    IdNameNode<?, ?> found = null;
    for(String name : names) {
      found = null;
      for(Object o : level)
        if(name.equals(((IdNameNode<?, ?>) o).getName())) found = (IdNameNode<?, ?>) o;
      // A name not found at its level ends the walk with null instead of failing.
      if(found == null) return null;
      level = found.getChildren();
    }
    return found;
  }

  static GeneratorNode generator(String name) throws Exception {
    // A missing node comes back as null, since casting null succeeds.
    return (GeneratorNode) node("Shop", name);
  }

  static VirtualProjectNode virtualProject(String generator, String name) throws Exception {
    return (VirtualProjectNode) node("Shop", generator, name);
  }

  /** Selects the node, opens its context menu and gives its entries by text. */
  static Map<String, MenuItem> menu(Object node) throws Exception {
    TreeViewer viewer = viewer();
    return ui(() -> {
      // The node is selected with reveal on, so the menu is built for this selection.
      viewer.setSelection(new StructuredSelection(node), true);
      // Sending SWT.Show runs the listeners that fill the menu for the selection, without opening
      // it on screen.
      viewer.getTree().getMenu().notifyListeners(SWT.Show, new Event());
      Map<String, MenuItem> items = new LinkedHashMap<>();
      // Entries are keyed by text in menu order; if two entries share a text, only the last is
      // kept.
      for(MenuItem item : viewer.getTree().getMenu().getItems()) items.put(item.getText(), item);
      return items;
    });
  }

  static void click(Object node, String entry) throws Exception {
    MenuItem item = menu(node).get(entry);
    // An absent entry fails with the node and entry in the message instead of a
    // NullPointerException.
    if(item == null) throw new AssertionError("no entry '" + entry + "' for " + node);
    // SWT.Selection is the event a click on a menu item sends.
    ui(() -> { item.notifyListeners(SWT.Selection, new Event()); return null; });
  }

  static void run(Object node) throws Exception {
    click(node, "Run");
    waitForJobs();
  }

  static void waitForJobs() throws Exception {
    // Blocks until the jobs of the family are done; the null monitor means the wait cannot be
    // canceled.
    Job.getJobManager().join(JenerateITWorkspaceJob.JOB_FAMILY, null);
    // An empty ui call lets UI runnables queued before it, such as tree updates posted by the
    // jobs, run first.
    ui(() -> null);
  }

  static TreeItem item(Object node) throws Exception {
    TreeViewer viewer = viewer();
    // expandAll makes the viewer create items for every node, because testFindItem finds only
    // items that already exist.
    return ui(() -> { viewer.expandAll(); return (TreeItem) viewer.testFindItem(node); });
  }

  static String text(Object node, int column) throws Exception {
    TreeItem item = item(node);
    return ui(() -> item.getText(column));
  }

  /** Once the dialog of that type opens, hands it to the answer, then presses its OK. */
  static void answerDialog(Class<?> type, Consumer<Shell> answer) {
    Display display = Display.getDefault();
    // Polls through asyncExec and timerExec instead of blocking, so the dialog can open on the UI
    // thread in the meantime.
    display.asyncExec(new Runnable() {
      int tries = 0;

      @Override
      public void run() {
        for(Shell shell : display.getShells()) {
          // A JFace window stores itself as its shell's data, which is how the dialog type is
          // recognized.
          if(type.isInstance(shell.getData())) {
            answer.accept(shell);
            press(shell, "OK");
            return;
          }
        }
        // Retries up to 200 times, 50 ms apart (about ten seconds), and then stops without
        // failing.
        if(tries++ < 200) display.timerExec(50, this);
      }
    });
  }

  /** @return the first control of that type below the given one that the test accepts */
  static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
    // Depth first: the control itself is checked before its children, in child order.
    if(type.isInstance(control) && test.test(type.cast(control))) return type.cast(control);
    if(control instanceof Composite)
      for(Control child : ((Composite) control).getChildren()) {
        T found = find(child, type, test);
        if(found != null) return found;
      }
    return null;
  }

  static void press(Control control, String button) {
    // Sends the click to the first button below the control whose text matches exactly.
    find(control, Button.class, b -> button.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
  }

  static IProject project(String name) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    // An existing project is left as it is, except that a closed one is opened.
    if(!project.exists()) project.create(null);
    if(!project.isOpen()) project.open(null);
    return project;
  }

  static IFile file(String project, String path) throws Exception {
    // The project is made on demand, but the file is only a handle and may not exist.
    return project(project).getFile(path);
  }

  /** Writes a file of the project "models". */
  static IFile model(String name, byte[] content) throws Exception {
    IFile file = file("models", name);
    InputStream in = new ByteArrayInputStream(content);
    // An existing model is overwritten with force on and no local history; create is used only for
    // a new file, whose parent, the project, already exists.
    if(file.exists()) file.setContents(in, true, false, null);
    else file.create(in, true, null);
    return file;
  }

  static IFile model(String name, String content) throws Exception {
    return model(name, content.getBytes(StandardCharsets.UTF_8));
  }

  static String read(IFile file) throws Exception {
    try(InputStream in = file.getContents(true)) {
      // Decoded as UTF-8, the same charset the text variant of model uses to write.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String generated(String model, String generator, String virtualProject, String text) {
    // The expected content of a target is a header line naming the model path, the generator and
    // the virtual project, then the model's text. For example, generated("run.txt", "Java",
    // "shop-core", "class Run") gives "// generated from /models/run.txt by Java for shop-core"
    // followed by "class Run" on the next line.
    return "// generated from /models/" + model + " by " + generator + " for " + virtualProject + "\n" + text;
  }

  static Path configurationFile() {
    // projectconfiguration.xml in the plugin's state location, where the tests expect the view to
    // save the configuration.
    return Activator.getDefault().getStateLocation().append("projectconfiguration.xml").toFile().toPath();
  }

  static String savedConfiguration() throws Exception {
    return Files.readString(configurationFile());
  }

  static Path serverData() {
    // Reads the same system property as ConnectionFactory, so tests edit the file the connector
    // was built from.
    return Paths.get(System.getProperty(ConnectionFactory.SERVER_DATA_PROPERTY));
  }

  /** Reloads, assigns a workspace project to each virtual project of "Shop" and a model to "Docs". */
  static void prepareShop() throws Exception {
    // The reload comes first so that the nodes exist before they are assigned.
    reload();
    IFile docs = model("docs.txt", "Docs of the shop");
    IProject core = project("core"), web = project("web"), docProject = project("docs");
    // The assignments run inside ui, as they do everywhere else in these tests that nodes are
    // changed.
    ui(() -> {
      virtualProject("Java", "shop-core").setWorkspaceProject(core);
      virtualProject("Java", "shop-web").setWorkspaceProject(web);
      virtualProject("Docs", "shop-docs").setWorkspaceProject(docProject);
      generator("Docs").setModelLocations(Set.of(docs));
      return null;
    });
  }

  /** Sets the models of generator "Java". */
  static void javaModels(IFile... models) throws Exception {
    // The generator's models are replaced by exactly these; Set.of throws IllegalArgumentException
    // if the same file is passed twice.
    ui(() -> { generator("Java").setModelLocations(Set.of(models)); return null; });
  }
}
