package melvotra.scene3d.nativebuffered;

import java.awt.geom.AffineTransform;

import melvotra.util.IPropertySet;
import melvotra.util.Keyable;

/** A surface the renderer draws on. */
public interface IRenderSurface extends Keyable
{
   public enum Adapter { UNKNOWN, NVIDIA, AMD, INTEL, SOFTWARE }

   public enum YesNoAuto { NO, YES, AUTO }

   /** Whether textures are compressed to 4 bits per texel. */
   public static final IPropertySet.Prop<YesNoAuto> PROP_COMPRESS_SIZE4 = new IPropertySet.Prop<>(0, YesNoAuto.AUTO);

   public static class Version
   {
      public final int major, minor, release;

      public Version(int major, int minor, int release)
      {
         this.major = major;
         this.minor = minor;
         this.release = release;
      }
   }

   public static class VersionInfo
   {
      public final String versionString;
      public final Version version;
      public final String vendorVersion;

      public VersionInfo(String versionString, Version version, String vendorVersion)
      {
         this.versionString = versionString;
         this.version = version;
         this.vendorVersion = vendorVersion;
      }
   }

   public static class OpenGLInfo
   {
      public final String vendor, renderer;
      public final VersionInfo version, glslVersion;
      public final int build;

      public OpenGLInfo(String vendor, String renderer, VersionInfo version, VersionInfo glslVersion, int build)
      {
         this.vendor = vendor;
         this.renderer = renderer;
         this.version = version;
         this.glslVersion = glslVersion;
         this.build = build;
      }
   }

   /** What the surface supports of the render preferences. */
   public static class SurfPrefs
   {
      public boolean vertexBuffers;
      public boolean shaders;
      public float anisotropicFiltering;
      public int multisamples;
   }

   public void setRootPanel(RenderPanel rootPanel);
   public RenderPanel getRootPanel();
   public void updateLayout();
   public void setSize(int width, int height);
   public int getWidth();
   public int getHeight();
   public AffineTransform getUiScaleTransform();

   public void pauseRender();
   public void render();
   public void render(Viewport clippingVP);
   public void resumeRender();
   public void resumeRender(boolean render);

   public <T> void setProp(IPropertySet.Prop<T> prop, T value);
   public OpenGLInfo getOpenGLInfo();
   public Adapter getAdapter();
   public SurfPrefs testRenderPrefs();
   public boolean getMaterialShadersEnabled();
   public void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable);
}
