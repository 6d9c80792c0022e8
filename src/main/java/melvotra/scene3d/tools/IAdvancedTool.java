package melvotra.scene3d.tools;

import java.util.Comparator;
import java.util.Map;

import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.popupmenu.IPopupMenuBuilder;
import melvotra.util.IPropertySet;

/** A drawing tool with a click history, a context menu built from parts, and a choice of constraint. */
public interface IAdvancedTool
{
   IToolController getToolController();

   MouseHistory getMouseHistory();

   void addToggleListener(IToggleListener listener);
   void removeToggleListener(IToggleListener listener);
   IToggleListener[] getToggleListeners();

   /** Sets (or, with null, removes) the context menu part under key; parts are shown in key order. */
   void setMenuBuilder(String key, IPopupMenuBuilder builder);
   Map<String, IPopupMenuBuilder> getMenuBuilders();
   void setMenuSorter(Comparator<String> comparator);

   void setConstraintGen(IConstraintGen gen);
   IConstraintGen getConstraintGen();

   void repaintSurface();

   <ValT> void setProp(IPropertySet.Prop<ValT> prop, ValT value);
   <ValT> ValT getProp(IPropertySet.Prop<ValT> prop);
}
