/*
 * Shows the configured server projects, their generators and virtual projects in a six-column
 * tree, and lets the user assign workspace projects, run server jobs, remove stale nodes and reset
 * the server. createPartControl wires up the toolbar and menu actions, the tree with its editing,
 * content and label providers, a context menu rebuilt for each single selection, and a global job
 * listener. refresh() fetches the project list through ConnectionFactory, merges it into the node
 * set held by ProjectConfiguration by id, and hands that set to the tree as an array. When a job
 * of the JenerateITWorkspaceJob family finishes, the listener re-enables Reload and reset and
 * relabels the tree on the UI thread. dispose() unregisters that listener, so it must run after
 * createPartControl registered it.
 */
package com.vd.cc.eclipse.plugin.config.tp;

import com.gs.vd.eclipse.core.dialog.ModelAccessResourceDialog;
import com.gs.vd.eclipse.core.error.ErrorInformationAction;
import com.gs.vd.eclipse.core.error.ErrorInformationDialog;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.JenerateITViewPartBase;
import com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNode;
import com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNodeI;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.IdNameNode;
import com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerJobI;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.cc.eclipse.plugin.util.ProjectSelectionDialog;
import com.vd.cc.eclipse.plugin.util.ResourceLabelProvider;
import com.vd.communication.data.Generator;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.VirtualProject;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * View showing the server projects, their generators and virtual projects.
 */
public class ProjectConfigurationView extends JenerateITViewPartBase {

  /**
   * Reset the CloudConnector Server.
   * 
   */
  private final class ResetJob extends JenerateITWorkspaceJob {
    /**
     * The job holds the workspace root as its scheduling rule, so the job manager never runs it at
     * the same time as another job whose rule conflicts with any workspace resource.
     */
    public ResetJob() {
      super("Reset CloudConnector Server");
      setRule(ResourcesPlugin.getWorkspace().getRoot());
    }

    /**
     * Reports one unit of work; any Throwable from the server reset is turned into an ERROR status
     * carrying the cause instead of being thrown out of the job.
     */
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
      monitor.beginTask(getName(), 1);
      try {
        ConnectionFactory.getConnector().reset();
      } catch (Throwable t) {
        return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while reset CloudConnector Server", t);
      }
      monitor.worked(1);
      monitor.done();
      return Status.OK_STATUS;
    }
  }

  /**
   * Cell editor for the workspace project column: its value is the IProject chosen in a picker
   * over all workspace projects, preselected with the node's current project.
   */
  private final class ProjectDialogCellEditor extends DialogCellEditor {
    private final IProject selection;

    /**
     * @param parent
     */
    public ProjectDialogCellEditor(Composite parent, IProject selection) {
      super(parent);
      this.selection = selection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse .swt.widgets.Control)
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
      ProjectSelectionDialog psd = new ProjectSelectionDialog(ProjectConfigurationView.this.getSite()
          .getShell(), ResourcesPlugin.getWorkspace().getRoot().getProjects(), selection);
      if (psd.open() == Dialog.OK) { return psd.getProject(); }
      // On cancel the previous project, possibly null, is returned, so setValue stores the same
      // value again.
      return selection;
    }
  }

  /**
   * The Reload and reset actions are disabled and re-enabled by jobListener according to whether
   * jobs of the JenerateIT family are still pending.
   */
  private IAction refresh = null;
  private IAction reset = null;
  private TreeViewer treeViewer = null;
  /**
   * Registered with the global job manager at the end of createPartControl and removed in dispose.
   */
  private IJobChangeListener jobListener = null;
  private ISelectionProvider selectionProvider = null;

  /**
   * Only valid after createPartControl, which creates treeViewer.
   */
  public void setFocus() {
    treeViewer.getTree().setFocus();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.part.WorkbenchPart#createPartControl (org.eclipse.swt.widgets.Composite)
   */
  @Override
  public void createPartControl(Composite parent) {

    // Runs refresh() directly in the UI thread, so the call to the server blocks the workbench
    // until the project list arrives.
    refresh = new ErrorInformationAction("Reload", Activator.getDefault().getImageRegistry().getDescriptor(
        Activator.IMAGE_REFRESH), getSite().getShell(), "Fehler") {
      @Override
      public void runWithThrows() throws Exception {
        refresh();
      }
    };
    refresh.setActionDefinitionId(refresh.getId());
    refresh.setToolTipText("Läd alle Projekte erneut vom Server");
    getViewSite().getActionBars().getToolBarManager().add(refresh);
    getViewSite().getActionBars().getMenuManager().add(refresh);

    // Unlike Reload, reset is only put in the view menu, not the toolbar.
    reset = new ErrorInformationAction("reset", null, getSite().getShell(), "Error while reset the server") {
      public void runWithThrows() throws Exception {
        reset();
      }
    };
    reset.setToolTipText("reset the Cloud Connector server, clears the state of all projects");
    getViewSite().getActionBars().getMenuManager().add(reset);

    // Two-column grid; the tree spans both columns and fills the composite.
    Composite composite = new Composite(parent, SWT.BORDER);
    composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    composite.setLayout(layout);

    treeViewer = new TreeViewer(composite, SWT.FULL_SELECTION);
    treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    treeViewer.getTree().setHeaderVisible(true);
    treeViewer.getTree().setLinesVisible(true);

    TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(treeViewer,
        new FocusCellOwnerDrawHighlighter(treeViewer));

    // Cell editors open only on a programmatic request (used by the context menu's assign action
    // through editElement), a double click or the Enter key; a single click only moves the focus
    // cell.
    ColumnViewerEditorActivationStrategy actStrategy = new ColumnViewerEditorActivationStrategy(treeViewer) {
      protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
            || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
            || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)) { return true; }
        return false;
      }
    };

    // KEYBOARD_ACTIVATION lets the focus cell manager's keyboard navigation trigger the activation
    // strategy above.
    TreeViewerEditor.create(treeViewer, focusCellManager, actStrategy, ColumnViewerEditor.KEYBOARD_ACTIVATION);

    // The six columns are created in the order 0 to 5 that the label provider's switch statements
    // rely on: name, workspace project, files, timing, memory and message counts.
    TreeViewerColumn tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("Project");
    tvc.getColumn().setWidth(160);

    tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("Workspace Projekte");
    tvc.getColumn().setWidth(160);
    // Only virtual project rows are editable in the workspace project column; the chosen IProject
    // is stored on the node and that single row is relabelled.
    tvc.setEditingSupport(new EditingSupport(treeViewer) {
      @Override
      protected void setValue(Object element, Object value) {
        if (VirtualProjectNode.class.isInstance(element)) {
          VirtualProjectNode.class.cast(element).setWorkspaceProject((IProject) value);
          // Passing null properties makes the viewer relabel the row unconditionally, which
          // matters because isLabelProperty always answers false.
          treeViewer.update(element, null);
        }
      }

      @Override
      protected Object getValue(Object element) {
        if (VirtualProjectNode.class.isInstance(element)) { return VirtualProjectNode.class
            .cast(element).getWorkspaceProject(); }
        return null;
      }

      @Override
      protected CellEditor getCellEditor(Object element) {
        // A new dialog cell editor is created for each activation, parented on the tree and
        // preselected with the node's current project.
        if (VirtualProjectNode.class.isInstance(element)) { return new ProjectDialogCellEditor(treeViewer
            .getTree(), VirtualProjectNode.class.cast(element).getWorkspaceProject()); }
        return null;
      }

      @Override
      protected boolean canEdit(Object element) {
        return VirtualProjectNode.class.isInstance(element);
      }
    });

    tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("Files");
    tvc.getColumn().setWidth(60);

    tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("Timing");
    tvc.getColumn().setWidth(60);

    tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("Memory");
    tvc.getColumn().setWidth(60);

    tvc = new TreeViewerColumn(treeViewer, SWT.LEFT);
    tvc.getColumn().setAlignment(SWT.LEFT);
    tvc.getColumn().setText("i/w/e");
    tvc.getColumn().setWidth(160);

    // The input is the Object array built in refresh(); children come from
    // BaseConfigurationNodeI.getChildren, and elements that are neither node type have no children
    // and no parent.
    treeViewer.setContentProvider(new ITreeContentProvider() {

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      @Override
      public void dispose() {
      }

      @Override
      public boolean hasChildren(Object element) {
        if (BaseConfigurationNodeI.class.isInstance(element)) { return !BaseConfigurationNodeI.class
            .cast(element).getChildren().isEmpty(); }
        return false;
      }

      @Override
      public Object[] getChildren(Object parentElement) {
        if (BaseConfigurationNodeI.class.isInstance(parentElement)) { return BaseConfigurationNodeI.class
            .cast(parentElement).getChildren().toArray(); }
        return null;
      }

      @Override
      public Object getParent(Object element) {
        if (VirtualProjectNode.class.isInstance(element)) {
          return VirtualProjectNode.class.cast(element).getParent();
        } else if (BaseConfigurationNode.class.isInstance(element)) { return BaseConfigurationNode.class
            .cast(element).getParent(); }
        return null;
      }

      @Override
      public Object[] getElements(Object inputElement) {
        // Any input that is not an array yields no elements.
        if (inputElement != null && inputElement.getClass().isArray()) { return (Object[]) inputElement; }
        return null;
      }
    });
    // Columns 2 to 5 show generator statistics only; other rows leave those cells without text.
    treeViewer.setLabelProvider(new ITableLabelProvider() {
      private final ILabelProvider labelProvider = new ResourceLabelProvider();
      // Palette of the overlay image; getColumnImage only ever picks the red entry, for nodes that
      // report an error.
      private final RGB[] RGBS = new RGB[] { new RGB(255, 0, 0), new RGB(0, 255, 0), new RGB(0, 0, 255) };
      // Grouped with two decimals, so a time value of 12345678 divided by 1000000 gives "12.35
      // ms".
      private final DecimalFormat df = new DecimalFormat("#,##0.00");
      // one overlay image for each base image, disposed with the label provider
      private final Map<Image, Image> overlays = new HashMap<>();

      @Override
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }

      @Override
      public void dispose() {
        // Only the overlay images created here are disposed; the base images come from the
        // plugin's image registry or from ResourceLabelProvider.
        for (Image overlay : overlays.values()) overlay.dispose();
      }

      @Override
      public void addListener(ILabelProviderListener listener) {
      }

      @Override
      public void removeListener(ILabelProviderListener listener) {
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
        switch (columnIndex) {
        case 0: {
          if (ProjectNode.class.isInstance(element)) {
            return ProjectNode.class.cast(element).getName();
          } else if (GeneratorNode.class.isInstance(element)) {
            return GeneratorNode.class.cast(element).getName();
          } else if (VirtualProjectNode.class.isInstance(element)) {
            return VirtualProjectNode.class.cast(element).getName();
          }
          // Falls through to a diagnostic text naming the class of any node that is not a project,
          // generator or virtual project.
          return "<unknown element '" + element.getClass() + "'>";
        }
        case 1: {
          if (VirtualProjectNode.class.isInstance(element)) {
            VirtualProjectNode p = VirtualProjectNode.class.cast(element);
            return (p.getWorkspaceProject() != null) ? p.getWorkspaceProject().getName() : "<not selected>";
          }
          break;
        }
        case 2: {
          if (GeneratorNode.class.isInstance(element)) {
            GeneratorNode gn = GeneratorNode.class.cast(element);
            // The Files column shows the generator's target count.
            return Integer.toString(gn.getTargets());
          }
          break;
        }
        case 3: {
          if (GeneratorNode.class.isInstance(element)) {
            GeneratorNode gn = GeneratorNode.class.cast(element);
            return df.format(gn.getTime() / 1000000.0) + " ms";
          }
          break;
        }
        case 4: {
          if (GeneratorNode.class.isInstance(element)) {
            GeneratorNode gn = GeneratorNode.class.cast(element);
            // Outgoing memory is shown before incoming, e.g. 2048 out and 512 in gives "2048/512
            // bytes".
            return Long.toString(gn.getMemoryOut()) + "/" + Long.toString(gn.getMemoryIn()) + " bytes";
          }
          break;
        }
        case 5: {
          if (GeneratorNode.class.isInstance(element)) {
            GeneratorNode gn = GeneratorNode.class.cast(element);
            // Info, warning and error counts in that order, e.g. "3/1/0".
            return Integer.toString(gn.getInfoMessages()) + "/" + Integer.toString(gn.getWarningMessages())
                + "/" + Integer.toString(gn.getErrorMessages());
          }
          break;
        }
        }
        return null;
      }

      @Override
      public Image getColumnImage(Object element, int columnIndex) {
        // Column 0 picks an icon by node type and, for server job nodes with an error, marks it
        // red; column 1 shows the assigned workspace project's own icon.
        Image baseImage = null;
        RGB rgbValue = null;
        switch (columnIndex) {
        case 0: {
          if (ProjectNode.class.isInstance(element)) {
            baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_TEST);
          } else if (GeneratorNode.class.isInstance(element)) {
            baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_VD_ICON);
          } else if (VirtualProjectNode.class.isInstance(element)) {
            baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_PROJECT);
          }
          if (JenerateITServerJobI.class.isInstance(element)) {
            @SuppressWarnings("unchecked")
            JenerateITServerJobI<?, ?> srn = JenerateITServerJobI.class.cast(element);
            // A job node without an error leaves rgbValue null, so its plain base image is
            // returned.
            rgbValue = (srn.getError() != null) ? RGBS[0] : null;
          }
          break;
        }
        case 1: {
          if (VirtualProjectNode.class.isInstance(element)) {
            VirtualProjectNode p = VirtualProjectNode.class.cast(element);
            if (p.getWorkspaceProject() != null) {
              baseImage = labelProvider.getImage(p.getWorkspaceProject());
            }
          }
          break;
        }
        }
        // The overlay is an 8 by 6 image with one bit per pixel, filled entirely with the palette
        // index of the chosen colour and drawn at the top right of the base image.
        if (baseImage != null && rgbValue != null) {
          ImageData id = new ImageData(8, 6, 1, new PaletteData(RGBS));
          int pixelValue = id.palette.getPixel(rgbValue);
          for (int x = 0; x < id.width; x++) {
            for (int y = 0; y < id.height; y++) {
              id.setPixel(x, y, pixelValue);
            }
          }
          // The overlay image of a base image is created once and reused on every repaint.
          baseImage = overlays.computeIfAbsent(baseImage, image -> new DecorationOverlayIcon(image, ImageDescriptor.createFromImageData(id),
              IDecoration.TOP_RIGHT).createImage());
        }
        return baseImage;
      }
    });

    // Menu entries are discarded and rebuilt from the current selection each time the menu opens.
    MenuManager menuManager = new MenuManager();
    menuManager.setRemoveAllWhenShown(true);
    menuManager.addMenuListener(new IMenuListener() {

      @Override
      public void menuAboutToShow(IMenuManager manager) {
        ISelection sel = treeViewer.getSelection();
        if (IStructuredSelection.class.isInstance(sel)) {
          IStructuredSelection ssel = IStructuredSelection.class.cast(sel);
          // Only a selection of exactly one element gets entries; an empty or multiple selection
          // shows an empty menu.
          if (ssel.size() == 1) {
            Object o = ssel.getFirstElement();

            // Any job of the family that is still scheduled or running counts as active and
            // disables the Run entries.
            Job[] currentRunning = Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY);
            boolean jobActive = (currentRunning != null && currentRunning.length > 0);

            // Validity is taken from the root of the selected node's tree, so one invalid node
            // anywhere under that root disables Run for every node in it.
            boolean isTreeValid = ProjectNode.getRootNode(BaseConfigurationNodeI.class
                .cast(o)).isValid();
            if (ProjectNode.class.isInstance(o)) {
              ProjectNode pn = ProjectNode.class.cast(o);
              // A project that has a remote project attached can be run; one without a remote
              // object can only be removed.
              if (pn.getRemoteProject() != null) {
                IAction run = new RunAction(ProjectConfigurationView.this.getSite().getShell(), pn);
                run.setEnabled(!jobActive && isTreeValid);
                manager.add(run);
              } else {
                manager.add(new RemoveNodeAction(ProjectConfigurationView.this.getSite().getShell(),
                    "entfernen", pn));
              }
            } else if (GeneratorNode.class.isInstance(o)) {
              final GeneratorNode gn = GeneratorNode.class.cast(o);
              if (gn.getRemoteGenerator() != null) {
                IAction run = new RunAction(ProjectConfigurationView.this.getSite().getShell(), gn);
                run.setEnabled(!jobActive && isTreeValid);
                manager.add(run);
                // Opens the model location dialog with the generator's current locations and
                // stores the result only when the dialog is confirmed.
                Action addModel = new Action("Model auswählen") {
                  /*
                   * (non-Javadoc)
                   * 
                   * @see org.eclipse.jface.action.Action#run()
                   */
                  @Override
                  public void run() {
                    ModelAccessResourceDialog mard = new ModelAccessResourceDialog(
                        ProjectConfigurationView.this.getSite().getShell(), gn.getModelLocations());
                    if (mard.open() == Dialog.OK) {
                      gn.setModelLocations(mard.getModelLocations());
                    }
                  }
                };
                manager.add(addModel);
              } else {
                manager.add(new RemoveNodeAction(ProjectConfigurationView.this.getSite().getShell(),
                    "entfernen", gn));
              }
            } else if (VirtualProjectNode.class.isInstance(o)) {
              final VirtualProjectNode vp = VirtualProjectNode.class.cast(o);
              if (vp.getRemoteVirtualProject() != null) {
                // The label depends on whether a workspace project is already assigned; running it
                // starts the cell editor of column 1 programmatically, which the activation
                // strategy accepts.
                IAction select = new ErrorInformationAction(
                    (vp.getWorkspaceProject() != null) ? "Zuweisung ändern" : "lokales Projekt zuweisen",
                    Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_REFRESH),
                    ProjectConfigurationView.this.getSite().getShell(),
                    "Fehler beim zuweisen eines Projektes zu einem virtuallen Generirtungsprojektes") {
                  @Override
                  public void runWithThrows() throws Exception {
                    treeViewer.editElement(vp, 1);
                  }
                };
                manager.add(select);
              } else {
                manager.add(new RemoveNodeAction(ProjectConfigurationView.this.getSite().getShell(),
                    "entfernen", vp));
              }
            }
            // Checked independently of the type branches above, so a Show error entry is appended
            // to whatever those branches added.
            if (ServerReferenceNode.class.isInstance(o)) {
              @SuppressWarnings("unchecked")
              final ServerReferenceNode<?, ?> srn = ServerReferenceNode.class.cast(o);
              if (srn.getError() != null) {
                manager.add(new Action("Show error", Activator.getDefault().getImageRegistry()
                    .getDescriptor(Activator.IMAGE_VD_ICON)) {
                  /*
                   * (non-Javadoc)
                   * 
                   * @see org.eclipse.jface.action.Action#run()
                   */
                  @Override
                  public void run() {
                    ErrorInformationDialog.openErrorInformation(ProjectConfigurationView.this.getSite()
                        .getShell(), srn.getError().getMessage(), null, srn.getError());
                  }
                });
              }
            }
          }
        }
      }

    });
    Menu m = menuManager.createContextMenu(treeViewer.getTree());
    treeViewer.getTree().setMenu(m);

    // The job manager calls done for every job in the workbench; only jobs of the JenerateIT
    // family cause an update.
    jobListener = new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent event) {
        // The pending jobs are looked up on the job's thread before switching to the UI thread;
        // the actions are enabled only if that lookup found none.
        final Job[] jobs = Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY);
        if (event.getJob().belongsTo(JenerateITWorkspaceJob.JOB_FAMILY)) {
          // done runs on the job's thread, and SWT widgets may only be touched on the display
          // thread, hence asyncExec.
          getSite().getShell().getDisplay().asyncExec(
            new Runnable() {

              @Override
              public void run() {
                refresh.setEnabled(jobs == null || jobs.length == 0);
                reset.setEnabled(refresh.isEnabled());
                // A full relabel picks up error states and statistics that the finished job may
                // have stored on the nodes.
                treeViewer.refresh(true);
              }
            });
        }
      }
    };
    Job.getJobManager().addJobChangeListener(jobListener);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.part.WorkbenchPart#dispose()
   */
  @Override
  public void dispose() {
    // The job manager is global and would otherwise keep calling into this disposed view after it
    // closes.
    if (jobListener != null) {
      Job.getJobManager().removeJobChangeListener(jobListener);
    }
    if (selectionProvider != null) {
      getSite().setSelectionProvider(null);
    }
    super.dispose();
  }

  /**
   * Linear search returning the first element whose non-null id equals the given id, or null when
   * none matches or the collection is empty.
   */
  private static <T extends IdNameNode<?, ?>> T find(Collection<T> list, long id) {
    for (T element : list) {
      if (element.getId() != null && element.getId().compareTo(id) == 0) { return element; }
    }
    return null;
  }

  /**
   * Merges the server's project list into the local node tree by id: existing project, generator
   * and virtual project nodes are reused and get the current name and remote object, and missing
   * ones are created under their parent. Local nodes whose ids the server no longer lists are
   * neither removed nor updated.
   */
  private void refresh() {
    try {
      ProjectList remoteProjects = ConnectionFactory.getConnector().getProjects();
      Set<ProjectNode> localProjects = ProjectConfiguration.get().getProjects();
      for (Project remoteProject : remoteProjects.getProjects()) {
        ProjectNode localProject = find(localProjects, remoteProject.getId());
        if (localProject == null) {
          // The node constructor registers itself with ProjectConfiguration, so this node is the
          // one in the input set below.
          localProject = new ProjectNode(remoteProject.getId(), remoteProject.getName());
        }
        localProject.setName(remoteProject.getName());
        localProject.setRemoteProject(remoteProject);
        for (Generator remoteGenerator : remoteProject.getGenerators()) {
          GeneratorNode localGenerator = find(localProject.getChildren(), remoteGenerator.getId());
          if (localGenerator == null) {
            localGenerator = new GeneratorNode(localProject, remoteGenerator.getId(), remoteGenerator
                .getName());
          }
          localGenerator.setName(remoteGenerator.getName());
          localGenerator.setRemoteGenerator(remoteGenerator);
          for (VirtualProject remoteVirtualProject : remoteGenerator.getVirtualprojects()) {
            VirtualProjectNode localVirtualProject = find(localGenerator.getChildren(), remoteVirtualProject
                .getId());
            if (localVirtualProject == null) {
              localVirtualProject = new VirtualProjectNode(localGenerator, remoteVirtualProject.getId(),
                  remoteVirtualProject.getName());
            }
            localVirtualProject.setName(remoteVirtualProject.getName());
            localVirtualProject.setRemoteVirtualProject(remoteVirtualProject);
          }
        }
      }
      // The input is an array copy of the configuration's project set; expanding to level 2 shows
      // each project's generators while generators stay collapsed.
      treeViewer.setInput(ProjectConfiguration.get().getProjects().toArray());
      treeViewer.expandToLevel(2);
    } catch (CoreException e) {
      // Only CoreException is caught and logged; other exceptions propagate to the action that
      // called refresh().
      Activator.getDefault().getLog().log(e.getStatus());
    }
  }

  private void reset() throws CoreException {
    // Returns as soon as the job is scheduled; the server reset itself runs later in ResetJob.
    new ResetJob().schedule();
  }

  /**
   * This action removes a node and its children from the configuration model and reloads the view.
   */
  private class RemoveNodeAction extends ErrorInformationAction {

    private final IdNameNode<?, ?> node;

    public RemoveNodeAction(Shell parent, String text, IdNameNode<?, ?> node) {
      super(text, Activator.getDefault().getImageRegistry().getDescriptor(
          Activator.IMAGE_TRASH), parent, "Error while remove configuration node");
      this.node = node;
    }

    @Override
    public void runWithThrows() throws Exception {
      // refresh() rebuilds the tree input from ProjectConfiguration afterwards, so the removed
      // nodes disappear from the view.
      remove(node);
      refresh();
    }

    private void remove(BaseConfigurationNodeI<?, ?> node) {
      if (!node.getChildren().isEmpty()) {
        // Iterates over a copy because each recursive call removes the child from the very
        // collection being walked.
        for (Object o : new HashSet<Object>(node.getChildren())) {
          if (BaseConfigurationNodeI.class.isInstance(o)) {
            remove(BaseConfigurationNodeI.class.cast(o));
          }
        }
      }
      // A project is detached through its underlying node's parent node, while generators and
      // virtual projects are removed from their parent configuration node; a node without such a
      // parent is left in place.
      if (ProjectNode.class.isInstance(node)) {
        ProjectNode pn = ProjectNode.class.cast(node);
        pn.getNode().getParentNode().removeChild(pn.getNode());
      } else {
        if (node.getParent() != null && BaseConfigurationNodeI.class.isInstance(node.getParent())) {
          @SuppressWarnings("unchecked")
          BaseConfigurationNodeI<BaseConfigurationNodeI<?, ?>, BaseConfigurationNodeI<?, ?>> p = BaseConfigurationNodeI.class
              .cast(node.getParent());
          p.removeChild(node);
        }
      }
    }
  }

  /**
   * Schedules the selected project or generator as a server job; whether it is enabled is decided
   * when the context menu is built.
   */
  private class RunAction extends ErrorInformationAction {

    private final JenerateITServerJobI<?, ?> node;

    public RunAction(Shell shell, JenerateITServerJobI<?, ?> node) {
      super("Run", Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_RUN_ALL), shell,
          "Der Server hat einen Fehler gemeldet");
      this.node = node;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.gs.vd.eclipse.core.error.ErrorInformationAction#runWithThrows()
     */
    @Override
    public void runWithThrows() throws Exception {
      // schedule only queues the job; its outcome reaches the view through jobListener, which
      // refreshes the tree when the job finishes.
      node.schedule();
    }
  }
}
