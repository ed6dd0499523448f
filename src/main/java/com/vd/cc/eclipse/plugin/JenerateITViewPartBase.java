package com.vd.cc.eclipse.plugin;

import org.eclipse.ui.part.ViewPart;

/**
 * Base class of the views of this plugin.
 */
public abstract class JenerateITViewPartBase extends ViewPart
{
}
