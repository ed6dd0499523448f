/*
 * Checks the configuration view as a user meets it: its columns and actions, repeated reloads, the
 * dialogs for a workspace project and for model files, runs of a project and a generator, a failed
 * run, and the server reset. Each test reaches the view through the Workbench helpers, which
 * select tree nodes, open their context menus and wait for the JenerateIT job family. Dialogs are
 * answered by answerDialog, which is queued before the step that opens the dialog, so that its
 * polling finds the dialog once it shows.
 */
package com.vd.cc.eclipse.plugin.tests;

import static com.vd.cc.eclipse.plugin.tests.Workbench.*;
import static org.junit.Assert.*;

import com.gs.vd.eclipse.core.dialog.ModelAccessResourceDialog;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerWorkspaceJob;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.cc.eclipse.plugin.util.ProjectSelectionDialog;
import com.vd.communication.exception.TargetNotCachedException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.progress.IProgressConstants2;
import org.junit.Test;

/** One test a job of the view. */
public class ViewTest
{
  @Test
  public void opensWithItsColumnsAndActions() throws Exception {
    List<String> columns = ui(() -> {
      List<String> texts = new ArrayList<>();
      for(TreeColumn column : viewer().getTree().getColumns()) texts.add(column.getText());
      return texts;
    });
    // The text helper reads columns by these indexes: 1 is the workspace project, 2 Files, 4
    // Memory and 5 i/w/e.
    assertEquals(List.of("Project", "Workspace Projekte", "Files", "Timing", "Memory", "i/w/e"), columns);
    assertNotNull(action("Reload"));
    assertNotNull(action("reset"));
  }

  @Test
  public void reloadListsTheServersNodesOnce() throws Exception {
    // A second reload must not duplicate nodes. Shop and Inventory are the projects, Java and Docs
    // sit under Shop, and shop-core and shop-web sit under Java.
    reload();
    reload();
    assertEquals(2, ProjectConfiguration.get().getProjects().size());
    assertEquals(2, node("Shop").getChildren().size());
    assertEquals(2, generator("Java").getChildren().size());
    assertNotNull(virtualProject("Docs", "shop-docs"));
    assertNotNull(node("Inventory", "SQL", "inventory-db"));
    assertEquals("Shop", text(node("Shop"), 0));
    assertEquals("shop-web", text(virtualProject("Java", "shop-web"), 0));
    String saved = savedConfiguration();
    // With limit -1, split keeps empty trailing parts, so the number of parts minus one is the
    // number of occurrences. For example, "a<X b<X" gives three parts, or two nodes. The file
    // should hold 3 generators (Java, Docs, SQL) and 4 virtual projects.
    assertEquals(2, saved.split("<ProjectNode ", -1).length - 1);
    assertEquals(3, saved.split("<GeneratorNode ", -1).length - 1);
    assertEquals(4, saved.split("<VirtualProjectNode ", -1).length - 1);
  }

  @Test
  public void assignsAWorkspaceProjectThroughTheDialog() throws Exception {
    reload();
    VirtualProjectNode vp = (VirtualProjectNode) node("Inventory", "SQL", "inventory-db");
    // Clearing the assignment first makes column 1 show the placeholder, whatever an earlier test
    // left.
    ui(() -> { vp.setWorkspaceProject(null); return null; });
    assertEquals("<not selected>", text(vp, 1));
    IProject db = project("db");
    // The menu entry alone does not open the dialog; pressing the "..." button in the tree does,
    // so the answer is queued between the two.
    click(vp, "lokales Projekt zuweisen");
    // Selects db in the dialog's list before answerDialog presses OK.
    answerDialog(ProjectSelectionDialog.class, shell -> ((ProjectSelectionDialog) shell.getData()).getTableViewer().setSelection(new StructuredSelection(db)));
    ui(() -> { press(viewer().getTree(), "..."); return null; });

    assertEquals("db", vp.getWorkspaceProject().getName());
    assertEquals("db", text(vp, 1));
    assertTrue(savedConfiguration().contains("project=\"db\""));
  }

  @Test
  public void choosesModelFilesThroughTheDialog() throws Exception {
    reload();
    IFile first = model("first.txt", "first"), chosen = model("chosen.txt", "chosen");
    GeneratorNode sql = (GeneratorNode) node("Inventory", "SQL");
    // Starting from one model shows that chosen files are added to the existing ones rather than
    // replacing them.
    ui(() -> { sql.setModelLocations(Set.of(first)); return null; });
    answerDialog(ModelAccessResourceDialog.class, shell -> {
      // Only the row labelled with the full workspace path of chosen.txt is checked.
      for(TableItem item : find(shell, Table.class, t -> true).getItems())
        if(item.getText().equals("/models/chosen.txt")) item.setChecked(true);
    });
    click(sql, "Model auswählen");

    assertEquals(Set.of(first, chosen), sql.getModelLocations());
    assertTrue(savedConfiguration().contains("<modellocation>/models/chosen.txt</modellocation>"));
  }

  @Test
  public void runsAProjectAndAGenerator() throws Exception {
    prepareShop();
    IFile model = model("run.txt", "class Run");
    javaModels(model);
    // Running the project runs both generators: Java writes into core and web, and Docs writes
    // into docs.
    run(node("Shop"));

    assertEquals(generated("run.txt", "Java", "shop-core", "class Run"), read(file("core", "java/run.txt")));
    assertEquals(generated("run.txt", "Java", "shop-web", "class Run"), read(file("web", "java/run.txt")));
    assertEquals(generated("docs.txt", "Docs", "shop-docs", "Docs of the shop"), read(file("docs", "docs/docs.txt")));
    GeneratorNode java = generator("Java");
    // One model across two virtual projects gives two targets, and column 2 shows that count.
    assertEquals(2, java.getTargets());
    assertEquals("2", text(java, 2));
    assertTrue(java.getTime() > 0);
    assertTrue(java.getMemoryIn() > 0 && java.getMemoryOut() > 0);
    // Memory is shown as out before in, in bytes.
    assertEquals(java.getMemoryOut() + "/" + java.getMemoryIn() + " bytes", text(java, 4));
    assertEquals("3/0/0", text(java, 5));

    // A rerun after the model changes must overwrite the generated file.
    model("run.txt", "class Run2");
    run(java);
    assertEquals(generated("run.txt", "Java", "shop-core", "class Run2"), read(file("core", "java/run.txt")));
  }

  @Test
  public void keepsTheErrorOfAFailedRun() throws Exception {
    prepareShop();
    // Only a handle is made for missing.txt; the file is never written, so the run is expected to
    // fail.
    javaModels(file("models", "missing.txt"));
    List<Job> done = new ArrayList<>();
    // Collects finished jobs of the JenerateIT family so that the server job can be inspected
    // after it is done. The listener is removed in finally.
    IJobChangeListener listener = new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent event) {
        if(event.getJob().belongsTo(JenerateITWorkspaceJob.JOB_FAMILY)) done.add(event.getJob());
      }
    };
    Job.getJobManager().addJobChangeListener(listener);
    try {
      run(generator("Java"));
    } finally {
      Job.getJobManager().removeJobChangeListener(listener);
    }

    GeneratorNode java = generator("Java");
    assertNotNull(java.getError());
    assertTrue(menu(java).containsKey("Show error"));
    // A failed generator is expected to show an icon other than the plugin's default.
    assertNotSame(Activator.getDefault().getImageRegistry().get(Activator.IMAGE_VD_ICON), ui(() -> item(java).getImage(0)));
    TreeViewer viewer = viewer();
    // A refresh must give back the identical error image.
    assertSame(ui(() -> item(java).getImage(0)), ui(() -> { viewer.refresh(java); return item(java).getImage(0); }));
    Job job = done.stream().filter(JenerateITServerWorkspaceJob.class::isInstance).findFirst().get();
    // The failed job must carry an action and the keep flag, so its entry stays in the progress
    // view.
    assertNotNull(job.getProperty(IProgressConstants2.ACTION_PROPERTY));
    assertEquals(Boolean.TRUE, job.getProperty(IProgressConstants2.KEEP_PROPERTY));
  }

  @Test
  public void resetsTheServer() throws Exception {
    prepareShop();
    IFile model = model("reset.txt", "before");
    javaModels(model);
    GeneratorNode java = generator("Java");
    run(java);
    // The reset is run directly, and waitForJobs then joins any job of the family that it starts.
    action("reset").run();
    waitForJobs();
    try {
      // Project 1, generator 11 and virtual project 111 are the ids of shop-core's chain. After
      // the reset the server must report the target as not cached.
      ConnectionFactory.getConnector().getTargetContent(1L, 11L, new URI("vd:/1/11/111/java/reset.txt"));
      fail("the server still holds the target");
    } catch (TargetNotCachedException e) {
      // dropped by the reset
    }

    model("reset.txt", "after");
    run(java);
    IFile target = file("core", "java/reset.txt");
    assertEquals(generated("reset.txt", "Java", "shop-core", "after"), read(target));
    // The run after the reset must rewrite the file and leave no problem marker of any subtype.
    assertEquals(0, target.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
  }
}
