package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.ValueRange;

/**
 * The attributes of a material: per channel a color or value, a texture, a fade between them and, for
 * single-component channels, which texture component to read; plus options, masking and workflow.
 */
public interface IMatAttrs extends IPropertySet {

   /** A material property with its string key, value type, accepted range and XML/JSON codecs. */
   public static class MatProp<T> extends Prop<T> {
      private static final long serialVersionUID = 1L;

      public interface XmlWriter<T> { void write(IPropertySet tp, Function<IImage, String> imgSaver, T val); }
      public interface XmlReader<T> { T read(IPropertySet tp, Function<String, IImage> imgLoader); }
      public interface JsonWriter<T> { Optional<?> write(Function<IImage, String> imgSaver, T val); }
      public interface JsonReader<T> { T read(int version, Object val, Function<String, IImage> imgLoader); }

      public final String strKey;
      public final Class<T> type;
      public final ValueRange<T> range;
      public final transient XmlWriter<T> xmlWriter;
      public final transient XmlReader<T> xmlReader;
      public final transient JsonWriter<T> jsonWriter;
      public final transient JsonReader<T> jsonReader;

      public MatProp(Object key, String strKey, Class<T> type, T defVal, ValueRange<T> range,
            XmlWriter<T> xmlWriter, XmlReader<T> xmlReader, JsonWriter<T> jsonWriter, JsonReader<T> jsonReader) {
         super(key, defVal);
         this.strKey = strKey;
         this.type = type;
         this.range = range;
         this.xmlWriter = xmlWriter;
         this.xmlReader = xmlReader;
         this.jsonWriter = jsonWriter;
         this.jsonReader = jsonReader;
      }
   }

   /** Texture component read by a single-component channel. */
   enum Component { R, G, B, A }
   /** Shading workflow of the material. */
   enum Workflow { SPECULAR, METALLIC, SPECULAR_PBR }
   /** Where the fade of a channel comes from. */
   enum ChannelFadeSrc { FROM_MATERIAL, FROM_VERT_ATTR }
   /** Alpha masking of the opacity. */
   enum Masking { AUTO, MASKED, UNMASKED }

   MatProp<Color> DIFFUSE_COLOR = MatProps.COLOR.get(MatChannel.DIFFUSE);
   MatProp<Texture> DIFFUSE_TEXTURE = MatProps.TEXTURE.get(MatChannel.DIFFUSE);
   MatProp<Double> DIFFUSE_FADE = MatProps.FADE.get(MatChannel.DIFFUSE);
   MatProp<Color> SPECULAR_COLOR = MatProps.COLOR.get(MatChannel.SPECULAR);
   MatProp<Texture> SPECULAR_TEXTURE = MatProps.TEXTURE.get(MatChannel.SPECULAR);
   MatProp<Double> SPECULAR_FADE = MatProps.FADE.get(MatChannel.SPECULAR);
   MatProp<Texture> NORMAL = MatProps.TEXTURE.get(MatChannel.NORMAL);
   MatProp<Color> OPACITY_COLOR = MatProps.COLOR.get(MatChannel.OPACITY);
   MatProp<Color> AMBIENT_COLOR = MatProps.COLOR.get(MatChannel.AMBIENT);
   MatProp<Color> EMISSIVE_COLOR = MatProps.COLOR.get(MatChannel.EMISSIVE);
   MatProp<Color> REFLECTION_COLOR = MatProps.COLOR.get(MatChannel.REFLECTION);
   MatProp<Color> METALLIC_COLOR = MatProps.COLOR.get(MatChannel.METALLIC);
   MatProp<Color> ROUGHNESS_COLOR = MatProps.COLOR.get(MatChannel.ROUGHNESS);
   MatProp<Color> GLOSSINESS_COLOR = MatProps.COLOR.get(MatChannel.GLOSSINESS);
   MatProp<Color> AMBIENT_OCCLUSION_COLOR = MatProps.COLOR.get(MatChannel.AMBIENT_OCCLUSION);
   MatProp<Double> SHININESS = MatProps.VALUE.get(MatChannel.SHININESS);
   MatProp<Double> BUMP_SCALE = MatProps.VALUE.get(MatChannel.BUMP);
   MatProp<Double> PARALLAX_SCALE = MatProps.VALUE.get(MatChannel.PARALLAX);
   /** Bit options of the material (bit 2: glossiness instead of roughness, bit 3: two-sided ...). */
   MatProp<Integer> OPTIONS = MatProps.other(MatUtil.newProp("Options", "Options", 0));
   MatProp<MatChannel> AMBIENT_REDIRECT = MatProps.other(
         MatUtil.newEnumProp("AmbientRedirect", "AmbientRedirect", MatChannel.class, MatChannel.DIFFUSE));
   MatProp<ChannelFadeSrc> DIFFUSE_FADE_SOURCE = MatProps.other(MatUtil.newEnumProp(
         "DiffuseFadeSource", "DiffuseFadeSource", ChannelFadeSrc.class, ChannelFadeSrc.FROM_MATERIAL));
   MatProp<Masking> MASKING = MatProps.other(
         MatUtil.newEnumProp("Masking", "Masking", Masking.class, Masking.AUTO));
   MatProp<Workflow> WORKFLOW = MatProps.other(
         MatUtil.newEnumProp("Workflow", "Workflow", Workflow.class, Workflow.SPECULAR));

   List<MatProp<?>> ALL = Collections.unmodifiableList(MatProps.ALL);
   Map<Object, MatProp<?>> PROP_MAP = MatProps.propMap();

   /** Returns a copy whose texture images have been replaced by imgSaver's results. */
   IMatAttrs saveImagesTo(Function<IImage, IImage> imgSaver);

   static MatProp<Color> getColorProp(MatChannel chnl) { return MatProps.COLOR.get(chnl); }
   static MatProp<Double> getDoubleProp(MatChannel chnl) { return MatProps.VALUE.get(chnl); }
   static MatProp<Texture> getTextureProp(MatChannel chnl) { return MatProps.TEXTURE.get(chnl); }
   static MatProp<Double> getFadeProp(MatChannel chnl) { return MatProps.FADE.get(chnl); }
   static MatProp<Component> getCompProp(MatChannel chnl) { return MatProps.COMP.get(chnl); }

   /** Whether the channel holds one value (a gray color or a number, read from one texture component). */
   static boolean isSingleCompChannel(MatChannel chnl) {
      switch (chnl) {
      case METALLIC: case ROUGHNESS: case GLOSSINESS: case AMBIENT_OCCLUSION: case SHININESS: case BUMP: case PARALLAX:
         return true;
      default:
         return false;
      }
   }
   /** Whether the channel may take its input from another channel. */
   static boolean canRedirect(MatChannel chnl) { return chnl == MatChannel.AMBIENT; }
   /** Whether the channel's fade may come from the object (vertex attributes) instead of the material. */
   static boolean isNonMaterialFadeSourceSupported(MatChannel chnl) { return chnl == MatChannel.DIFFUSE; }

   default Color getColor(MatChannel chnl) {
      MatProp<Color> prop = getColorProp(chnl);
      return prop != null ? get(prop) : null;
   }

   default Texture getTexture(MatChannel chnl) {
      MatProp<Texture> prop = getTextureProp(chnl);
      return prop != null ? get(prop) : null;
   }

   default double getFade(MatChannel chnl) {
      MatProp<Double> prop = getFadeProp(chnl);
      return prop != null ? get(prop) : 0;
   }

   default Component getTexComp(MatChannel chnl) {
      MatProp<Component> prop = getCompProp(chnl);
      return prop != null ? get(prop) : null;
   }

   /** The value of a single-component channel, else the red component of its color (0 if none). */
   default double getValue(MatChannel chnl) {
      MatProp<Double> dprop = getDoubleProp(chnl);
      if (dprop != null) return get(dprop);
      Color c = getColor(chnl);
      return c != null ? c.getRed() / 255.0 : 0;
   }

   default MatChannel getRedirect(MatChannel chnl) {
      return chnl == MatChannel.AMBIENT ? get(AMBIENT_REDIRECT) : null;
   }

   default ChannelFadeSrc getFadeSource(MatChannel chnl) {
      return chnl == MatChannel.DIFFUSE ? get(DIFFUSE_FADE_SOURCE) : ChannelFadeSrc.FROM_MATERIAL;
   }

   /** The uv set of the first channel with a texture, or null. */
   default String getUVSet() {
      for (MatChannel chnl : MatChannel.values()) {
         Texture tex = getTexture(chnl);
         if (tex != null) return tex.uvSet;
      }
      return null;
   }

   default Workflow getWorkflow() {
      return get(WORKFLOW);
   }

   default int getOptions() {
      return get(OPTIONS);
   }

   default int hash(Collection<? extends Prop<?>> props) {
      int h = 1;
      for (Prop<?> p : props) {
         h = 31 * h + Objects.hashCode(get(p));
      }
      return h;
   }
}
