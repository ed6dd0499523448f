/* Stand-in for the core plug-in (not the real one): marks generated resources in the workbench. */
package com.gs.vd.eclipse.core.decorator;

import com.gs.vd.eclipse.core.resources.ResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.PlatformUI;

public class JenerateITEclipseDecorator extends LabelProvider implements ILightweightLabelDecorator {

  public static final String ID = "com.vd.jenerateit-eclipse-core.decorator";

  /** @return the active decorator, or null when it is switched off */
  public static JenerateITEclipseDecorator getDecorator() {
    Object decorator = PlatformUI.getWorkbench().getDecoratorManager().getLightweightLabelDecorator(ID);
    return decorator instanceof JenerateITEclipseDecorator ? (JenerateITEclipseDecorator) decorator : null;
  }

  @Override
  public void decorate(Object element, IDecoration decoration) {
    if (element instanceof IFile && ((IFile) element).exists() && ResourceUtils.isResourceGenerated((IFile) element)) {
      decoration.addSuffix(" [generated]");
    }
  }

  /** Updates the labels of the given resources. */
  public void refreshResource(IResource[] resources) {
    fireLabelProviderChanged(new LabelProviderChangedEvent(this, resources));
  }
}
