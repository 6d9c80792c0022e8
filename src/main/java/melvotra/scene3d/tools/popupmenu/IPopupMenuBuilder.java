package melvotra.scene3d.tools.popupmenu;

import melvotra.gui.MenuBuilder;
import melvotra.scene3d.tools.IAdvancedTool;

/** Adds a tool's items to its context menu. */
@FunctionalInterface
public interface IPopupMenuBuilder
{
   void buildMenu(IAdvancedTool tool, MenuBuilder menuBuilder);
}
