package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.Application;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import nb3d.NativeRenderer;
import nb3d.NativeRenderer.Ref;

class SceneTest
{
   private static final AABox BOX = new AABox(0, 0, 0, 1, 2, 3);

   private static final INativeDisplayProps PROPS = new INativeDisplayProps() {
      @Override public IMaterial getNativeMat(IMaterial mat) { return mat; }
      @Override public double getCurveError() { return 0.01; }
      @Override public double getFaceError() { return 0.01; }
   };

   private static final IDisplayableGeomSrc SRC = new IDisplayableGeomSrc() {
      @Override public AABox getBounds() { return BOX; }
      @Override public DisplayGeom getDisplayGeom(IDisplayProps props) {
         return new DisplayGeom(GeomNodeUtil.newNode(new AABoxGeom(BOX)), new UniformProps(IPrimProps.DEF));
      }
      @Override public boolean isVisible() { return true; }
      @Override public void setVisible(boolean visible) {}
   };

   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   @Test
   void modelSceneAddsAndRemovesGeomDisplay()
   {
      final ModelScene scene = new ModelScene();
      final GeomDisplay box = new GeomDisplay(PROPS, SRC);
      final GenericActor actor = new GenericActor();
      actor.addLine(new Point3d(), new Point3d(1, 1, 1), Color.RED);
      actor.addQuad(new Point3d(), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0));
      actor.finalizeData();
      assertFalse(actor.isEmpty());

      scene.addObjects(box, actor);
      Native.manager.flush();
      assertEquals(List.of(new Ref(box.getKey())), NativeRenderer.prop(scene.getKey(), "SceneObjects"));
      assertEquals(List.of(new Ref(actor.getKey())), NativeRenderer.prop(scene.getKey(), "RenderableObjects"));
      assertTrue(NativeRenderer.prop(box.getKey(), "Data").size() > 10);
      assertTrue(scene.getDrawProps().isDepthTestEnabled());

      box.setSelected(true);
      scene.removeObjects(box);
      Native.manager.flush();
      assertEquals(List.of(), NativeRenderer.prop(scene.getKey(), "SceneObjects"));
      assertEquals(List.of(true), NativeRenderer.prop(box.getKey(), "Selected"));
   }

   @Test
   void renderOptionsAndRootPanelOutliveTheirJavaObjects() throws InterruptedException
   {
      final ModelScene scene = new ModelScene();
      scene.getDrawProps().setDrawWireframe(true);
      final RenderWindow win = new RenderWindow(null);
      final int optsKey = scene.getDrawProps().getKey(), panelKey = win.getRootPanel().getKey();
      for (int i = 0; i < 100 && (NativeRenderer.peer(optsKey) != null || NativeRenderer.peer(panelKey) != null); i++)
      {
         System.gc();
         Thread.sleep(50);
         Native.manager.flush();
      }
      assertNull(NativeRenderer.peer(optsKey));
      assertNull(NativeRenderer.peer(panelKey));
      assertTrue(scene.getDrawProps().drawWireframe());
      assertNotNull(win.getRootPanel());
      assertEquals(win.getRootPanel(), win.getRootPanel());
   }

   @Test
   void textRendererIsSetUpWithDefaultFont(@TempDir File dir)
   {
      new Application("test", dir.getPath(), null) {
         @Override protected void loadLibraries() {}
         @Override public boolean isInstallFolder(File f) { return false; }
      };
      final TextRenderer text = new TextRenderer();
      final Camera cam = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(), new javax.vecmath.Vector3d(0, 1, 0), 0.1, 10, 2);
      text.setCamera(cam);
      assertEquals(TextRenderer.RENDERTYPE_TEXTURE, text.getRenderType());
      assertFalse(text.isLeaderEnabled());
      assertEquals(TextRenderer.MODE_2D, text.getMode(0));
      assertEquals(List.of(new Ref(cam.getKey())), NativeRenderer.prop(text.getKey(), "Camera"));
   }
}
