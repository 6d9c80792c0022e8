package melvotra.scene3d.navtools;

import java.awt.Component;

import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker;

/** The view a CursorTool works in: its camera and viewport, its component, and what can be snapped to. */
public interface IToolController
{
   View getView();

   /** The component the tool's input comes from and its menus show on. */
   Component getComponent();

   /** Picker for snapping to geometry, or null if there is nothing to snap to. */
   GeomPicker getPicker();

   void repaint();

   void setStatusMessage(String msg);
}
