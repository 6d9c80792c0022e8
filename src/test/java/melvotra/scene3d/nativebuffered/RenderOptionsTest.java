package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.AUTO_CLIP;
import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.DRAW_MATERIALS;
import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.DRAW_OUTLINES;
import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.DRAW_WIREFRAME;
import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.LIGHTMODEL;
import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.SOLID_POLYGON_OFFSET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.util.IObserver;

class RenderOptionsTest
{
   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   @Test
   @SuppressWarnings("deprecation")
   void optionsSetGetRemoveMergeAndClone()
   {
      final SceneRenderOptions a = new SceneRenderOptions();
      assertTrue(a.isDepthTestEnabled());
      assertFalse(a.isDefined(DRAW_WIREFRAME));
      final List<Object> events = new ArrayList<>();
      final IObserver obs = (src, e) -> events.add(e);
      a.addObserver(obs, false);

      a.setDrawWireframe(true);
      a.setLightModel(LightModel.SCENE_LIGHTS);
      a.setPolygonOffset(2f, 3f);
      assertTrue(a.drawWireframe() && a.isDefined(DRAW_WIREFRAME));
      assertEquals(LightModel.SCENE_LIGHTS, a.getLightModel());
      assertArrayEquals(new float[] {2f, 3f}, a.getPolygonOffset());
      assertEquals(List.of(DRAW_WIREFRAME, LIGHTMODEL, SOLID_POLYGON_OFFSET), events);

      final SceneRenderOptions b = new SceneRenderOptions();
      b.setAutoClip(false);
      b.merge(a);
      assertTrue(b.drawWireframe());
      assertEquals(LightModel.SCENE_LIGHTS, b.getLightModel());
      assertFalse(b.isDefined(AUTO_CLIP));
      assertTrue(b.getAutoClip());

      final SceneRenderOptions c = a.clone();
      c.setShowMaterials(false);
      a.remove(DRAW_WIREFRAME);
      assertFalse(a.drawWireframe());
      assertTrue(c.drawWireframe());
      assertTrue(a.showMaterials());
      assertFalse(c.showMaterials());
   }

   @Test
   void wrappersForwardAndNotify()
   {
      final SceneRenderOptions base = new SceneRenderOptions(), other = new SceneRenderOptions();
      final List<Object> events = new ArrayList<>();
      final IObserver obs = (src, e) -> events.add(e);

      final CachedRenderOptions cached = new CachedRenderOptions(base);
      cached.addObserver(obs, false);
      assertTrue(cached.get(DRAW_OUTLINES));
      base.setDrawOutlines(false);
      assertFalse(cached.get(DRAW_OUTLINES));
      assertEquals(List.of(DRAW_OUTLINES), events);

      final MultiSceneRenderOptions multi = new MultiSceneRenderOptions(base, other);
      multi.addObserver(obs, false);
      multi.set(DRAW_MATERIALS, false);
      assertFalse(base.showMaterials() || other.showMaterials());
      assertEquals(List.of(DRAW_OUTLINES, DRAW_MATERIALS, DRAW_MATERIALS), events);

      final SceneRenderOptionsCopier copier = new SceneRenderOptionsCopier(base, p -> p != AUTO_CLIP);
      assertFalse(copier.get(DRAW_OUTLINES));
      events.clear();
      copier.addObserver(obs, false);
      base.setDrawWireframe(true);
      base.setAutoClip(false);
      assertTrue(copier.get(DRAW_WIREFRAME));
      assertTrue(copier.get(AUTO_CLIP));
      assertTrue(events.contains(DRAW_WIREFRAME));
      assertTrue(copier.getNativeProps() != base);
   }
}
