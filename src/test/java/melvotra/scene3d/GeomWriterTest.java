package melvotra.scene3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.UniformProps;

class GeomWriterTest
{
   @Test
   void writesTessellatedBoxFacesWithPropsThenMaterial() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         GeomWriter.write(out, GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 2, 3, 4))),
            new UniformProps(new IPrimProps.Face(Color.RED, null, 2)), 0.01, 0.01);
         GeomWriter.write(out, new MatAttrs().apply(IMatAttrs.DIFFUSE_COLOR, Color.BLUE));
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         for (int i = 0; i < 16; i++) assertEquals(i % 5 == 0 ? 1.0 : 0.0, in.readDouble());
         int prims = in.readInt();
         assertEquals(6, prims);
         double area = 0;
         for (int p = 0; p < prims; p++)
         {
            assertEquals(GeomWriter.KIND_FACE, in.readByte());
            assertEquals(Color.RED.getRGB(), in.readInt());
            assertEquals(2, in.readInt());
            in.readDouble();
            in.readInt();
            in.readDouble();
            assertFalse(in.readBoolean());
            double[][] v = new double[in.readInt()][3];
            for (double[] xyz : v)
               for (int k = 0; k < 3; k++) xyz[k] = in.readDouble();
            int n = in.readInt();
            assertEquals(0, n % 3);
            for (int t = 0; t < n; t += 3)
            {
               double[] a = v[in.readInt()], b = v[in.readInt()], c = v[in.readInt()];
               double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, w = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
               area += 0.5 * Math.sqrt(Math.pow(u[1] * w[2] - u[2] * w[1], 2) + Math.pow(u[2] * w[0] - u[0] * w[2], 2)
                  + Math.pow(u[0] * w[1] - u[1] * w[0], 2));
            }
         }
         assertEquals(2 * (2 * 3 + 3 * 4 + 2 * 4), area, 1e-9);
         assertEquals(0, in.readInt());

         assertEquals(IMatAttrs.ALL.size(), in.readInt());
         assertEquals(IMatAttrs.DIFFUSE_COLOR.strKey, in.readUTF());
         assertEquals(Color.BLUE.getRGB(), in.readInt());
         assertTrue(in.readUTF().length() > 0);
      }
   }
}
