package melvotra.scene3d.tools.transform;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Base of tools that transform the selection: the points clicked define a transform that an ITransformMgr
 * shows live and commits when the tool finishes; guides are drawn in a tool scene.
 */
public abstract class ATransformTool extends AdvancedTool implements MouseHistory.IListener
{
   private final ITransformMgr d_xformMgr;
   private final ModelScene d_toolScene;
   private final INativeDisplayProps d_dispProps;
   private GeomDisplay d_toolDisplay;

   public ATransformTool(IToolController mv, ITransformMgr xformMgr, ModelScene toolScene,
      INativeDisplayProps dispProps, AdvancedTool.IAppHook appHook)
   {
      super(mv, appHook);
      d_xformMgr = xformMgr;
      d_toolScene = toolScene;
      d_dispProps = dispProps;
   }

   public ITransformMgr getXformMgr()
   {
      return d_xformMgr;
   }

   /** Shows the guide geometry of the tool (replacing what was shown). */
   protected void updateToolDisplay(IGeomNode node, IPropsSrc props)
   {
      clearToolDisplay();
      if (d_toolScene == null) return;
      DisplayGeom dg = new DisplayGeom(node, props);
      d_toolDisplay = new GeomDisplay(d_dispProps, new IDisplayableGeomSrc()
      {
         private boolean d_visible = true;
         @Override public AABox getBounds() { return node.getBoundingBox(new AABox()); }
         @Override public DisplayGeom getDisplayGeom(IDisplayProps dprops) { return dg; }
         @Override public boolean isVisible() { return d_visible; }
         @Override public void setVisible(boolean visible) { d_visible = visible; }
      });
      d_toolScene.addObjects(d_toolDisplay);
   }

   protected void clearToolDisplay()
   {
      if (d_toolDisplay != null && d_toolScene != null) d_toolScene.removeObjects(d_toolDisplay);
      d_toolDisplay = null;
   }

   /** The point where the ray from p along dir leaves the view (p+dir if it doesn't move on screen). */
   protected Point3d projectToFrustum(Point3d p, Vector3d dir)
   {
      View view = getView();
      Point3d end = new Point3d(p);
      end.add(dir);
      Point3d s0 = view.worldToScreen(p);
      Point3d s1 = view.worldToScreen(end);
      double dx = s1.x - s0.x, dy = s1.y - s0.y;
      Viewport vp = view.getViewport();
      double t = Double.POSITIVE_INFINITY;
      if (dx > 1e-9) t = Math.min(t, (vp.width - s0.x) / dx);
      if (dx < -1e-9) t = Math.min(t, -s0.x / dx);
      if (dy > 1e-9) t = Math.min(t, (vp.height - s0.y) / dy);
      if (dy < -1e-9) t = Math.min(t, -s0.y / dy);
      if (Double.isInfinite(t) || t <= 0) return end;
      Point3d result = new Point3d(dir);
      result.scaleAdd(t, p);
      return result;
   }

   /** Commits the transform and starts over. */
   protected void finish()
   {
      d_xformMgr.commit();
      clearToolDisplay();
      reset();
   }

   @Override
   public boolean cancel()
   {
      d_xformMgr.cancel();
      clearToolDisplay();
      return super.cancel();
   }

   @Override
   public void deactivate()
   {
      clearToolDisplay();
      super.deactivate();
   }
}
