package melvotra.cad.in;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Vector3d;

import melvotra.scene3d.geom.IMatAttrs.Component;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.scene3d.geom.MatChannel;

/**
 * How imported non-PBR materials are turned into PBR materials: the target workflow, the material option bits
 * to set, and where each PBR channel takes its value from.
 */
public class MaterialPbrConversion {
   public static final List<MatChannel> PBR_CHANNELS = List.of(MatChannel.METALLIC, MatChannel.SPECULAR,
         MatChannel.ROUGHNESS, MatChannel.GLOSSINESS, MatChannel.AMBIENT_OCCLUSION);
   public static final MaterialPbrConversion NONE = new MaterialPbrConversion(Workflow.SPECULAR, Collections.emptyMap(), 0);

   public final Workflow workflow;
   public final int matOptions;
   private final Map<MatChannel, SrcInfo> d_srcs;

   public MaterialPbrConversion(Workflow workflow, Map<MatChannel, SrcInfo> srcs, int matOptions) {
      this.workflow = workflow;
      this.matOptions = matOptions;
      d_srcs = srcs.isEmpty() ? Collections.emptyMap() : new EnumMap<>(srcs);
   }

   public SrcInfo getSrcInfo(MatChannel chnl) {
      SrcInfo info = d_srcs.get(chnl);
      return info != null ? info : getDefaultSrcInfo(chnl);
   }

   public static SrcInfo getDefaultSrcInfo(MatChannel chnl) {
      switch (chnl) {
      case METALLIC:
         return constant(0);
      case ROUGHNESS:
      case GLOSSINESS:
         return constant(0.5);
      case AMBIENT_OCCLUSION:
         return constant(1);
      default:
         return channel(chnl, null);
      }
   }

   public static SrcInfo constant(double val) {
      return new SrcInfo(SrcInfo.Type.CONSTANT, new Vector3d(val, val, val), null, null);
   }

   public static SrcInfo constant(Color color) {
      float[] c = color.getRGBColorComponents(null);
      return new SrcInfo(SrcInfo.Type.CONSTANT, new Vector3d(c[0], c[1], c[2]), null, null);
   }

   public static SrcInfo channel(MatChannel chnl, Component comp) {
      return new SrcInfo(SrcInfo.Type.CHANNEL, null, chnl, comp);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof MaterialPbrConversion && ((MaterialPbrConversion)obj).workflow == workflow
            && ((MaterialPbrConversion)obj).matOptions == matOptions && ((MaterialPbrConversion)obj).d_srcs.equals(d_srcs);
   }

   @Override
   public int hashCode() {
      return Objects.hash(workflow, matOptions, d_srcs);
   }

   /** The source of a PBR channel: a constant value or color, or a component of another channel. */
   public static class SrcInfo {
      public static enum Type { CONSTANT, CHANNEL }

      public final Type type;
      public final Vector3d cVal;
      public final MatChannel chnl;
      public final Component chnlComp;

      public SrcInfo(Type type, Vector3d cVal, MatChannel chnl, Component chnlComp) {
         this.type = type;
         this.cVal = cVal;
         this.chnl = chnl;
         this.chnlComp = chnlComp;
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof SrcInfo && ((SrcInfo)obj).type == type && Objects.equals(((SrcInfo)obj).cVal, cVal)
               && ((SrcInfo)obj).chnl == chnl && ((SrcInfo)obj).chnlComp == chnlComp;
      }

      @Override
      public int hashCode() {
         return Objects.hash(type, cVal, chnl, chnlComp);
      }
   }
}
