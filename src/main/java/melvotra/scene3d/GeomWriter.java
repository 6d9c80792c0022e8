package melvotra.scene3d;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.Texture;

/**
 * Writes display geometry and materials in a plain binary form (all numbers big-endian, as DataOutput does).
 * <pre>
 * node     := matrix(16 double, row major) int:numPrims prim* int:numChildren node*
 * prim     := byte:kind props [kind POINT: 3 double | CURVE, FACE: mesh]
 *             kind: 0 point, 1 curve (segments), 2 face (triangles), -1 other (no data)
 * mesh     := int:numVerts (3 double)* int:numIndices int*
 * props    := int:colorARGB int:options double:lineWidth int:stipple double:pointSize bool:hasMat [object:material]
 * matattrs := int:numProps (utf:key value)*   value by type: Color int ARGB | Double double | Integer int
 *             | Enum utf name | Texture bool:present [object:texture]
 * texture  := object:image utf:mode utf:wrapS utf:wrapT int:borderARGB utf:uvSet
 * </pre>
 * Materials, textures and images are handed to out.writeObject, so the output decides how to refer to them.
 */
public class GeomWriter
{
   public static final int CURR_VERSION = 1;

   public static final byte KIND_OTHER = -1;
   public static final byte KIND_POINT = 0;
   public static final byte KIND_CURVE = 1;
   public static final byte KIND_FACE = 2;

   /** Writes the node tree with the props of its primitives; curves and faces are tessellated to the errors. */
   public static void write(ObjectOutput out, IGeomNode node, IPropsSrc props, double edgeErr, double faceErr)
      throws IOException
   {
      writeNode(out, node, props, 0, edgeErr, faceErr);
   }

   private static int writeNode(ObjectOutput out, IGeomNode node, IPropsSrc props, int offset, double edgeErr,
      double faceErr) throws IOException
   {
      Matrix4d m = node.getLocalTransform().toMatrix(false);
      for (int r = 0; r < 4; r++)
         for (int c = 0; c < 4; c++)
            out.writeDouble(m.getElement(r, c));

      List<IPrimitive> prims = new ArrayList<>();
      node.getLocalGeom().getAll((prim, ctmt) -> prims.add(prim));
      out.writeInt(prims.size());
      for (IPrimitive prim : prims)
      {
         writePrim(out, prim, props.get(offset++), edgeErr, faceErr);
      }

      List<IGeomNode> children = node.getChildren();
      out.writeInt(children.size());
      for (IGeomNode child : children)
      {
         offset = writeNode(out, child, props, offset, edgeErr, faceErr);
      }
      return offset;
   }

   private static void writePrim(ObjectOutput out, IPrimitive prim, IPrimProps props, double edgeErr,
      double faceErr) throws IOException
   {
      if (prim instanceof Point)
      {
         out.writeByte(KIND_POINT);
         writeProps(out, props);
         writePoint(out, ((Point)prim).loc);
      }
      else if (prim instanceof ICurve)
      {
         out.writeByte(KIND_CURVE);
         writeProps(out, props);
         writeMesh(out, ((ICurve)prim).getSegments(edgeErr));
      }
      else if (prim instanceof IFace)
      {
         out.writeByte(KIND_FACE);
         writeProps(out, props);
         writeMesh(out, ((IFace)prim).triangulate(faceErr));
      }
      else
      {
         out.writeByte(KIND_OTHER);
         writeProps(out, props);
      }
   }

   private static void writePoint(ObjectOutput out, Point3d p) throws IOException
   {
      out.writeDouble(p.x);
      out.writeDouble(p.y);
      out.writeDouble(p.z);
   }

   private static void writeMesh(ObjectOutput out, Mesh mesh) throws IOException
   {
      Point3d[] verts = mesh != null ? mesh.vertices : new Point3d[0];
      int[] indices = mesh != null ? mesh.indices : new int[0];
      out.writeInt(verts.length);
      for (Point3d p : verts) writePoint(out, p);
      out.writeInt(indices.length);
      for (int ix : indices) out.writeInt(ix);
   }

   private static void writeProps(ObjectOutput out, IPrimProps props) throws IOException
   {
      if (props == null) props = IPrimProps.DEF;
      Color color = Color.WHITE;
      int options = 0, stipple = IPrimProps.DEF_STIPPLE;
      double lineWidth = 1, pointSize = 1;
      if (props instanceof IPrimProps.AProps ap)
      {
         color = ap.color != null ? ap.color : color;
         options = ap.options;
      }
      if (props instanceof IPrimProps.GenericProps gp)
      {
         lineWidth = gp.lineWidth;
         stipple = gp.stipple;
         pointSize = gp.pointSize;
      }
      else if (props instanceof IPrimProps.Edge ep)
      {
         lineWidth = ep.lineWidth;
         stipple = ep.stipple;
      }
      else if (props instanceof IPrimProps.Vertex vp)
      {
         pointSize = vp.pointSize;
      }
      out.writeInt(color.getRGB());
      out.writeInt(options);
      out.writeDouble(lineWidth);
      out.writeInt(stipple);
      out.writeDouble(pointSize);
      IMaterial mat = props.getMaterial();
      out.writeBoolean(mat != null);
      if (mat != null) out.writeObject(mat);
   }

   /** Writes a material as its attributes. */
   public static void write(ObjectOutput out, IMaterial mat) throws IOException
   {
      write(out, mat.getAttributes());
   }

   public static void write(ObjectOutput out, IMatAttrs attrs) throws IOException
   {
      out.writeInt(IMatAttrs.ALL.size());
      for (IMatAttrs.MatProp<?> prop : IMatAttrs.ALL)
      {
         out.writeUTF(prop.strKey);
         Object val = attrs.get(prop);
         if (Color.class.equals(prop.type))
         {
            out.writeInt(val != null ? ((Color)val).getRGB() : 0);
         }
         else if (Texture.class.equals(prop.type))
         {
            out.writeBoolean(val != null);
            if (val != null) out.writeObject(val);
         }
         else if (val instanceof Enum<?> || prop.type.isEnum())
         {
            Enum<?> e = (Enum<?>)(val != null ? val : prop.type.getEnumConstants()[0]);
            out.writeUTF(e.name());
         }
         else if (val instanceof Integer || Integer.class.equals(prop.type))
         {
            out.writeInt(val != null ? (Integer)val : 0);
         }
         else
         {
            out.writeDouble(val != null ? ((Number)val).doubleValue() : 0);
         }
      }
   }

   public static void write(ObjectOutput out, Texture tex) throws IOException
   {
      out.writeObject(tex.image);
      out.writeUTF(tex.mode.name());
      out.writeUTF(tex.wrapS.name());
      out.writeUTF(tex.wrapT.name());
      out.writeInt(tex.borderColor != null ? tex.borderColor.getRGB() : 0);
      out.writeUTF(tex.uvSet != null ? tex.uvSet : Texture.DEFAULT_UVSET_NAME);
   }
}
