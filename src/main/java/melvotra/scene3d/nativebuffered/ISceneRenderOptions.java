package melvotra.scene3d.nativebuffered;

import java.util.List;

import melvotra.util.IObservable;
import melvotra.util.IPropertySet;

/**
 * Options the renderer draws a scene with, keyed by the renderer's integer
 * property ids. Observers hear of each changed property.
 */
public interface ISceneRenderOptions extends IPropertySet, IObservable, Cloneable
{
   public static final Prop<Boolean> DEPTHTEST_ENABLED = new Prop<>(0, true);
   public static final Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>(1, new float[] {1f, 1f});
   public static final Prop<LightModel> LIGHTMODEL = new Prop<>(2, LightModel.HEADLIGHT);
   public static final Prop<Boolean> DRAW_OUTLINES = new Prop<>(3, true);
   public static final Prop<Boolean> DRAW_TEXTURES = new Prop<>(4, true);
   public static final Prop<Boolean> DRAW_MATERIALS = new Prop<>(5, true);
   public static final Prop<Boolean> DRAW_WIREFRAME = new Prop<>(6, false);
   public static final Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>(7, true);
   public static final Prop<Boolean> AUTO_CLIP = new Prop<>(8, true);

   public static final List<Prop<?>> ALL_PROPS = List.of(
      DEPTHTEST_ENABLED, SOLID_POLYGON_OFFSET, LIGHTMODEL, DRAW_OUTLINES, DRAW_TEXTURES,
      DRAW_MATERIALS, DRAW_WIREFRAME, DRAW_SELECTED_FACES_OUTLINE, AUTO_CLIP);

   /** @return the native options object these options end up in */
   public SceneRenderOptions getNativeProps();

   public ISceneRenderOptions clone();
}
