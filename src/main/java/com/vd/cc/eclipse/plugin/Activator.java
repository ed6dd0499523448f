package com.vd.cc.eclipse.plugin;

import com.vd.cc.eclipse.plugin.server.ConnectionFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings("javadoc")
public class Activator extends AbstractUIPlugin 
{
  /**
   * Used as the bundle id for icon lookup and as the plugin id of every logged status.
   */
  public static final String PLUGIN_ID = "com.vd.cc-eclipse-plugin";
  /** image path if not set. */
  public static final String DEFAULT_ICON_PATH = "icons/";
  /** id for vd icon */
  public static final String IMAGE_VD_ICON = Activator.class.getName() + "_VD_icon";
  /** id for refresh icon */
  public static final String IMAGE_REFRESH = Activator.class.getName() + "_refresh_icon";
  /** id for project icon */
  public static final String IMAGE_PROJECT = Activator.class.getName() + "_project_icon";
  /** id for test icon */
  public static final String IMAGE_TEST = Activator.class.getName() + "_test_icon";
  /** id for run selected model icon */
  public static final String IMAGE_RUN_SELECTED = Activator.class.getName() + "_run_selected_icon";
  /** id for run all model icon */
  public static final String IMAGE_RUN_ALL = Activator.class.getName() + "_run_all_icon";
  /** id for clear view icon */
  public static final String IMAGE_TRASH = Activator.class.getName() + "_trash_icon";
  
  /**
   * Set in start and cleared in stop, so getDefault returns null outside the bundle's active
   * period.
   */
  private static Activator plugin=null;
  
  public void start(BundleContext context) throws Exception {
	  super.start(context);
	  plugin=this;
  }

  /**
   * The connector is reset before the instance is cleared; a failing reset is printed and never
   * stops the shutdown.
   */
  public void stop(BundleContext context) throws Exception {
	 try { ConnectionFactory.getConnector().reset(); } catch (Exception e) {
		 e.printStackTrace();
	 }
	 plugin=null;
	 super.stop(context);
  }

  public static Activator getDefault() {
	  return plugin;
  }

  /**
   * Paths are resolved relative to this bundle, for example "icons/VD.png" below the plugin root.
   */
  public ImageDescriptor getImageDescriptor(String path) {
	  return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }
  
  /**
   * This method is entry point of {@link ImageRegistry} initialization of
   * the plugin icons.
   * 
   * @param reg the image registry to fill
   * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
   */
  @Override
  protected void initializeImageRegistry(ImageRegistry reg) {
    // Each key is registered once here; the registry lazily creates images from these descriptors
    // when first requested.
    super.initializeImageRegistry(reg);
    reg.put(IMAGE_VD_ICON, getImageDescriptor(DEFAULT_ICON_PATH + "VD.png"));
    reg.put(IMAGE_REFRESH, getImageDescriptor(DEFAULT_ICON_PATH + "refresh.gif"));
    reg.put(IMAGE_PROJECT, getImageDescriptor(DEFAULT_ICON_PATH + "prj_obj.gif"));
    reg.put(IMAGE_TEST , getImageDescriptor(DEFAULT_ICON_PATH + "test.gif"));
    reg.put(IMAGE_RUN_ALL , getImageDescriptor(DEFAULT_ICON_PATH + "run_exc.gif"));
    reg.put(IMAGE_RUN_SELECTED , getImageDescriptor(DEFAULT_ICON_PATH + "run_selected.gif"));
    reg.put(IMAGE_TRASH , getImageDescriptor(DEFAULT_ICON_PATH + "trash.gif"));
  }
}
