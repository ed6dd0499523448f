/*
 * Checks the rules a generation run keeps: when Run is enabled, how hand-made and user-changed
 * targets are treated, how failures and cancels are marked, and what happens when the server has a
 * virtual project the configuration lacks. Before each test, prepareShop reloads and assigns core,
 * web and docs plus the Docs model, so every test starts from a complete Shop. Runs are started
 * from the view's context menu and awaited through the job family, after which the test reads
 * files and markers from the workspace.
 */
package com.vd.cc.eclipse.plugin.tests;

import static com.vd.cc.eclipse.plugin.tests.Workbench.*;
import static org.junit.Assert.*;

import com.gs.vd.eclipse.core.marker.ManualCreatedFileMarker;
import com.gs.vd.eclipse.core.marker.ModifiedFileMarker;
import com.gs.vd.eclipse.core.marker.TransformationErrorMarker;
import com.gs.vd.eclipse.core.preferences.util.PreferencesUtil;
import com.gs.vd.eclipse.core.resources.ResourceUtils;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.job.TargetListWorkerJob.SynchronizedTargetResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Before;
import org.junit.Test;

/** The rules a run rests on. */
public class RulesTest
{
  @Before
  public void prepare() throws Exception {
    prepareShop();
  }

  private static int markers(IFile file, String type) throws Exception {
    // Counts only markers of exactly this type on the file itself; subtypes and child resources
    // are excluded.
    return file.findMarkers(type, false, IResource.DEPTH_ZERO).length;
  }

  private static boolean runEnabled(Object node) throws Exception {
    MenuItem run = menu(node).get("Run");
    // The item is looked up first, and its enabled state is read inside ui because widget state
    // belongs to the UI thread.
    return ui(() -> run.isEnabled());
  }

  @Test
  public void runIsEnabledOnlyForACompleteProject() throws Exception {
    javaModels(model("valid.txt", "valid"));
    assertTrue(runEnabled(generator("Java")));
    assertTrue(runEnabled(node("Shop")));

    // Clearing one virtual project of Docs is expected to disable Run even on generator Java,
    // whose own virtual projects are still assigned.
    ui(() -> { virtualProject("Docs", "shop-docs").setWorkspaceProject(null); return null; });
    assertFalse(runEnabled(generator("Java")));
    prepareShop();
    // With no model for Docs, both the project and generator Java lose Run.
    ui(() -> { generator("Docs").setModelLocations(Set.of()); return null; });
    assertFalse(runEnabled(node("Shop")));
    assertFalse(runEnabled(generator("Java")));
  }

  @Test
  public void leavesAFileCreatedByHandAlone() throws Exception {
    IFile manual = file("core", "java/manual.txt");
    // IFile.create needs an existing parent folder, so java is created only when it is absent.
    if(!manual.getParent().exists()) project("core").getFolder("java").create(true, true, null);
    manual.create(new ByteArrayInputStream("mine".getBytes(StandardCharsets.UTF_8)), true, null);
    javaModels(model("manual.txt", "generated"));
    // The hand-made file keeps its content and gets one ManualCreatedFileMarker, while the same
    // target in web is written normally.
    run(generator("Java"));

    assertEquals("mine", read(manual));
    assertEquals(1, markers(manual, ManualCreatedFileMarker.TYPE));
    assertEquals(generated("manual.txt", "Java", "shop-web", "generated"), read(file("web", "java/manual.txt")));
  }

  @Test
  public void leavesAGeneratedFileChangedByTheUserAlone() throws Exception {
    javaModels(model("edit.txt", "first"));
    // The second run comes after a user edit, so it must leave the edited file as it is and mark
    // it once as modified.
    run(generator("Java"));
    IFile target = file("core", "java/edit.txt");
    target.setContents(new ByteArrayInputStream("changed".getBytes(StandardCharsets.UTF_8)), true, true, null);
    model("edit.txt", "second");
    run(generator("Java"));

    assertEquals("changed", read(target));
    assertEquals(1, markers(target, ModifiedFileMarker.TYPE));
    assertEquals(generated("edit.txt", "Java", "shop-web", "second"), read(file("web", "java/edit.txt")));
  }

  @Test
  public void writesAOneOffResultBesideTheExistingTarget() throws Exception {
    GeneratorNode docs = generator("Docs");
    IFile model = model("guide.txt", "first");
    // Docs gets only this model, so its runs produce just guide.txt.
    ui(() -> { docs.setModelLocations(Set.of(model)); return null; });
    run(docs);
    model("guide.txt", "second");
    // The second run is expected to put the new result into guide.oneoff.txt, next to the first
    // target, which keeps its first content.
    run(docs);

    assertEquals(generated("guide.txt", "Docs", "shop-docs", "first"), read(file("docs", "docs/guide.txt")));
    assertEquals(generated("guide.txt", "Docs", "shop-docs", "second"), read(file("docs", "docs/guide.oneoff.txt")));
  }

  @Test
  public void marksAFailedTransformation() throws Exception {
    // A model of raw bytes that is expected to fail to transform.
    javaModels(model("broken.txt", new byte[] { (byte) 0xff, (byte) 0xfe }));
    run(generator("Java"));

    IFile target = file("core", "java/broken.txt");
    assertEquals(1, markers(target, TransformationErrorMarker.TYPE));
    // Column 5, headed i/w/e, is expected to read 1/0/1 after this run.
    assertEquals("1/0/1", text(generator("Java"), 5));
  }

  @Test
  public void cancelsATransformationWithoutMarkingAnError() throws Exception {
    javaModels(model("cancel.txt", "cancel"));
    run(generator("Java"));
    IFile target = file("core", "java/cancel.txt");
    // The run leaves the worker's result as generation properties of the target, which lets the
    // test start a single TargetGenerationJob on it again.
    SynchronizedTargetResult result = (SynchronizedTargetResult) ResourceUtils.getGenerationProperties(target);
    // canceled once the server has answered
    IProgressMonitor monitor = new NullProgressMonitor() {
      int worked;

      @Override
      public void worked(int work) {
        // The fourth worked call sets the cancel flag, so the job must end with CANCEL and add no
        // error marker.
        if(++worked == 4) setCanceled(true);
      }
    };
    assertEquals(IStatus.CANCEL, result.getWorker().new TargetGenerationJob(result).run(monitor).getSeverity());
    assertEquals(0, markers(target, TransformationErrorMarker.TYPE));
  }

  @Test
  public void runsOneJobPerFile() throws Exception {
    // The flag is set in instance scope and removed in finally, so later tests run with the
    // default.
    IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PreferencesUtil.QUALIFIER);
    preferences.putBoolean(PreferencesUtil.ONE_JOB_PER_FILE, true);
    try {
      javaModels(model("single.txt", "single"));
      run(generator("Java"));
    } finally {
      preferences.remove(PreferencesUtil.ONE_JOB_PER_FILE);
    }
    // Each target is still written when the work is split into one job per file.
    assertEquals(generated("single.txt", "Java", "shop-core", "single"), read(file("core", "java/single.txt")));
    assertEquals(generated("single.txt", "Java", "shop-web", "single"), read(file("web", "java/single.txt")));
  }

  @Test
  public void failsOnAVirtualProjectTheConfigurationLacks() throws Exception {
    String data = Files.readString(serverData());
    // Adds virtual project 113 right after shop-web in the server data; finally restores the
    // original text even if the run throws.
    Files.writeString(serverData(), data.replace("<virtualproject id=\"112\" name=\"shop-web\"/>",
        "<virtualproject id=\"112\" name=\"shop-web\"/><virtualproject id=\"113\" name=\"shop-new\"/>"));
    try {
      javaModels(model("lacking.txt", "lacking"));
      run(generator("Java"));
    } finally {
      Files.writeString(serverData(), data);
    }
    // The generator keeps the error, and its message must name id 113. The error text serves as
    // the assertion message.
    assertTrue(String.valueOf(generator("Java").getError()), generator("Java").getError().getMessage().contains("'113'"));
  }
}
