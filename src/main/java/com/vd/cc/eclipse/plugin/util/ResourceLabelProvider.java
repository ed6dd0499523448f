package com.vd.cc.eclipse.plugin.util;

import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Label provider giving a resource's name and its workbench image.
 */
public class ResourceLabelProvider extends WorkbenchLabelProvider
{
}
