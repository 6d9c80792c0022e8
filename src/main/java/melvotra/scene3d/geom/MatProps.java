package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melvotra.util.DoubleVR;

/** Builds the material properties of IMatAttrs, by channel. */
final class MatProps {
   static final Map<MatChannel, IMatAttrs.MatProp<Color>> COLOR = new EnumMap<>(MatChannel.class);
   static final Map<MatChannel, IMatAttrs.MatProp<Double>> VALUE = new EnumMap<>(MatChannel.class);
   static final Map<MatChannel, IMatAttrs.MatProp<Texture>> TEXTURE = new EnumMap<>(MatChannel.class);
   static final Map<MatChannel, IMatAttrs.MatProp<Double>> FADE = new EnumMap<>(MatChannel.class);
   static final Map<MatChannel, IMatAttrs.MatProp<IMatAttrs.Component>> COMP = new EnumMap<>(MatChannel.class);
   static final List<IMatAttrs.MatProp<?>> ALL = new ArrayList<>();

   static {
      color(MatChannel.DIFFUSE, Color.WHITE);
      color(MatChannel.SPECULAR, Color.BLACK);
      color(MatChannel.OPACITY, Color.WHITE);
      color(MatChannel.AMBIENT, Color.WHITE);
      color(MatChannel.EMISSIVE, Color.BLACK);
      color(MatChannel.REFLECTION, Color.BLACK);
      color(MatChannel.METALLIC, Color.BLACK);
      color(MatChannel.ROUGHNESS, Color.GRAY);
      color(MatChannel.GLOSSINESS, Color.GRAY);
      color(MatChannel.AMBIENT_OCCLUSION, Color.WHITE);
      value(MatChannel.SHININESS, "Shininess", 32.0, DoubleVR.between(0, 128));
      value(MatChannel.BUMP, "BumpScale", 1.0, DoubleVR.between(-100, 100));
      value(MatChannel.PARALLAX, "ParallaxScale", 0.05, DoubleVR.between(-1, 1));
      for (MatChannel chnl : MatChannel.values()) {
         String name = name(chnl);
         add(TEXTURE, chnl, MatUtil.newTexProp(chnl == MatChannel.NORMAL ? "Normal" : name + "Texture",
               chnl == MatChannel.NORMAL ? "Normal" : name + "Texture"));
         add(FADE, chnl, MatUtil.newProp(name + "Fade", name + "Fade", 1.0, DoubleVR.between(0, 1)));
         if (IMatAttrs.isSingleCompChannel(chnl)) {
            add(COMP, chnl, MatUtil.newEnumProp(name + "Comp", name + "Comp",
                  IMatAttrs.Component.class, IMatAttrs.Component.R));
         }
      }
   }

   private static String name(MatChannel chnl) {
      StringBuilder sb = new StringBuilder();
      for (String part : chnl.name().split("_")) {
         sb.append(part.charAt(0)).append(part.substring(1).toLowerCase());
      }
      return sb.toString();
   }

   private static void color(MatChannel chnl, Color defVal) {
      String key = name(chnl) + "Color";
      add(COLOR, chnl, MatUtil.newColorProp(key, key, defVal));
   }

   private static void value(MatChannel chnl, String key, double defVal, DoubleVR range) {
      add(VALUE, chnl, MatUtil.newProp(key, key, defVal, range));
   }

   private static <T> void add(Map<MatChannel, IMatAttrs.MatProp<T>> map, MatChannel chnl, IMatAttrs.MatProp<T> prop) {
      map.put(chnl, prop);
      ALL.add(prop);
   }

   static <T> IMatAttrs.MatProp<T> other(IMatAttrs.MatProp<T> prop) {
      ALL.add(prop);
      return prop;
   }

   static Map<Object, IMatAttrs.MatProp<?>> propMap() {
      Map<Object, IMatAttrs.MatProp<?>> map = new LinkedHashMap<>();
      for (IMatAttrs.MatProp<?> prop : ALL) {
         map.put(prop.key, prop);
      }
      return Collections.unmodifiableMap(map);
   }

   private MatProps() { }
}
