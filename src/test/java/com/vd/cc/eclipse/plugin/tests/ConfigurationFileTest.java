/*
 * Checks how the plugin reads back a configuration file saved by an earlier session, and how a
 * reload reconciles it with the server's nodes. The class setup writes the file before any test
 * reads it. The tests run in name order, so test0 to test2 build on one another: a failed read is
 * retried, a reload keeps the saved data, and nodes the server lacks are removed through the
 * context menu.
 */
package com.vd.cc.eclipse.plugin.tests;

import static com.vd.cc.eclipse.plugin.tests.Workbench.*;
import static org.junit.Assert.*;

import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;

import java.nio.file.Files;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The configuration as a former start left it in its file. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigurationFileTest
{
  @BeforeClass
  public static void writeConfiguration() throws Exception {
    // The saved virtual project shop-core names "core" in its project attribute, so that workspace
    // project must exist for column 1 to show it.
    project("core");
    // The state location folder may not exist yet in a fresh workspace.
    Files.createDirectories(configurationFile().getParent());
    // Holds one complete project, a generator "Old" and a project "Gone" that the server lacks,
    // and a project without an id that the reload is expected to drop.
    Files.writeString(configurationFile(), "<configuration>"
        + "<ProjectNode id=\"1\" name=\"Shop\"><GeneratorNode id=\"11\" name=\"Java\"><modellocation>/models/saved.txt</modellocation>"
        + "<VirtualProjectNode id=\"111\" name=\"shop-core\" project=\"core\"/></GeneratorNode>"
        + "<GeneratorNode id=\"19\" name=\"Old\"/></ProjectNode>"
        + "<ProjectNode name=\"Without id\"/><ProjectNode id=\"99\" name=\"Gone\"/></configuration>");
  }

  @Test
  public void test0ReadsTheFileAgainAfterAFailedRead() throws Exception {
    // Keeps the good content so that the finally block can restore it whatever the assertion does.
    String saved = savedConfiguration();
    // An unclosed root element makes parsing fail, so get is expected to throw CoreException.
    Files.writeString(configurationFile(), "<configuration>");
    try {
      assertThrows(CoreException.class, ProjectConfiguration::get);
    } finally {
      Files.writeString(configurationFile(), saved);
    }
    // A second get after the restore must read the file again instead of keeping the earlier
    // failure.
    assertEquals("Shop", ProjectConfiguration.get().getProjects().iterator().next().getName());
  }

  @Test
  public void test1ReadsTheSavedConfigurationBack() throws Exception {
    reload();
    // After the reload the model location, the assigned project and the unmatched nodes are still
    // there, while the project without an id is gone from both the tree and the file.
    assertEquals(Set.of(file("models", "saved.txt")), generator("Java").getModelLocations());
    assertEquals("core", text(virtualProject("Java", "shop-core"), 1));
    assertNotNull(node("Shop", "Old"));
    assertNotNull(node("Gone"));
    assertNull(node("Without id"));
    assertFalse(savedConfiguration().contains("Without id"));
    // new to the configuration at the first Reload, and offered to run at once
    assertTrue(menu(node("Inventory")).containsKey("Run"));
    // A virtual project that is new from the server offers to assign a local project.
    assertTrue(menu(node("Inventory", "SQL", "inventory-db")).containsKey("lokales Projekt zuweisen"));
  }

  @Test
  public void test2RemovesNodesTheServerNoLongerHas() throws Exception {
    reload();
    ProjectNode gone = (ProjectNode) node("Gone");
    GeneratorNode old = generator("Old");
    // A node the server no longer has offers no Run entry, only removal.
    assertFalse(menu(gone).containsKey("Run"));
    click(gone, "entfernen");
    click(old, "entfernen");

    // Removal must reach the model, the tree and the saved file. Two projects remain, Shop and
    // Inventory from the server.
    assertNull(node("Gone"));
    assertNull(node("Shop", "Old"));
    assertNull(item(gone));
    assertNull(item(old));
    assertEquals(2, ProjectConfiguration.get().getProjects().size());
    String saved = savedConfiguration();
    assertFalse(saved, saved.contains("Gone") || saved.contains("Old"));
    // Saving after the removal must not lose the unrelated model location of Java.
    assertTrue(saved.contains("saved.txt"));
  }
}
