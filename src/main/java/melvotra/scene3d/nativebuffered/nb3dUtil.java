package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Dimension;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.INativeStream;

/** Wire forms of the vecmath and AWT values passed to the renderer. */
public final class nb3dUtil
{
   private static boolean s_registered = false;

   private nb3dUtil() {}

   public static synchronized void registerTypes()
   {
      if (s_registered)
         return;
      s_registered = true;
      ABufferedNativeStream.registerWriter(Tuple2d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Tuple3d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Tuple4d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Matrix4d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Color.class, (m, c) -> m.writeObject(c.getRGBComponents(null)));
      ABufferedNativeStream.registerWriter(Viewport.class, (m, vp) -> m.writeObjects(vp.x, vp.y, vp.width, vp.height));
      ABufferedNativeStream.registerReader(Point2d.class, nb3dUtil::readP2d);
      ABufferedNativeStream.registerReader(Point3d.class, nb3dUtil::readP3d);
      ABufferedNativeStream.registerReader(Point4d.class, nb3dUtil::readP4d);
      ABufferedNativeStream.registerReader(Vector3d.class, nb3dUtil::readV3d);
      ABufferedNativeStream.registerReader(Matrix4d.class, nb3dUtil::readMatrix);
      ABufferedNativeStream.registerReader(Dimension.class, nb3dUtil::readDimension);
   }

   public static void write(INativeStream m, Tuple2d t)
   {
      m.writeDouble(t.x);
      m.writeDouble(t.y);
   }

   public static void write(INativeStream m, Tuple3d t)
   {
      m.writeDouble(t.x);
      m.writeDouble(t.y);
      m.writeDouble(t.z);
   }

   public static void write(INativeStream m, Tuple4d t)
   {
      m.writeDouble(t.x);
      m.writeDouble(t.y);
      m.writeDouble(t.z);
      m.writeDouble(t.w);
   }

   /** Writes the matrix row by row. */
   public static void write(INativeStream m, Matrix4d mat)
   {
      for (int r = 0; r < 4; r++)
         for (int c = 0; c < 4; c++)
            m.writeDouble(mat.getElement(r, c));
   }

   public static Point2d readP2d(INativeStream m)
   {
      return new Point2d(m.readDoubles(2));
   }

   public static Point3d readP3d(INativeStream m)
   {
      return new Point3d(m.readDoubles(3));
   }

   public static Point4d readP4d(INativeStream m)
   {
      return new Point4d(m.readDoubles(4));
   }

   public static Vector3d readV3d(INativeStream m)
   {
      return new Vector3d(m.readDoubles(3));
   }

   public static Matrix4d readMatrix(INativeStream m)
   {
      return new Matrix4d(m.readDoubles(16));
   }

   public static Dimension readDimension(INativeStream m)
   {
      return new Dimension(m.readInt(), m.readInt());
   }
}
