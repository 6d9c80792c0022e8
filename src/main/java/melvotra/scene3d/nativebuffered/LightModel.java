package melvotra.scene3d.nativebuffered;

/** How a scene is lit; sent to the renderer as its ordinal. */
public enum LightModel
{
   NONE, HEADLIGHT, TWO_SIDED_HEADLIGHT, SCENE_LIGHTS
}
