package melvotra.cad.out;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;

class TeciGeomWriterTest {
   static String readString(DataInputStream in) throws Exception {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
   }

   @Test
   void writesGeomFileWithBackgroundImageBesideIt(@TempDir Path dir) throws Exception {
      File src = dir.resolve("bg.png").toFile(), outDir = dir.resolve("out").toFile();
      outDir.mkdir();
      ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", src);
      Image img = Image.load(src.getPath(), FileSystem.INSTANCE.getStreamSrc(src.getPath(), 3));
      Matrix4d xform = new Matrix4d();
      xform.setIdentity();
      xform.setTranslation(new javax.vecmath.Vector3d(1, 2, 3));
      TeciGeomWriter.BGImage bg = new TeciGeomWriter.BGImage() {
         public Matrix4d getLWXform() { return xform; }
         public float getOpacity() { return 0.5f; }
         public String getName() { return "floor"; }
         public IImage getImage() { return img; }
      };
      Quad quad = new Quad(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0));
      DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(quad), new UniformProps(new IPrimProps.Face(Color.RED, null, 0)));
      File geom = new File(outDir, "scene.geom");
      TeciGeomWriter.writeVis(geom, new TeciGeomWriter.Options(0.01, 0.01),
            List.of(new TeciGeomWriter.DefaultObj(TeciGeomWriter.Type.GENERIC, "slab", dg, List.of(), 7, -1)), List.of(bg));

      assertTrue(new File(outDir, "bg.png").isFile());
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(geom)))) {
         assertEquals(TeciGeomWriter.Version.values().length, in.readInt());
         assertEquals(1, in.readInt());
         assertEquals("bg.png", readString(in));
         assertEquals(0.5f, in.readFloat());
         float[] m = new float[16];
         for (int i = 0; i < 16; i++)
            m[i] = in.readFloat();
         assertEquals(2f, m[7]);
         assertEquals(GeomWriter.CURR_VERSION, in.readInt());
         assertEquals(0, in.readInt()); // materials
         assertEquals(1, in.readInt()); // objects
         assertEquals(TeciGeomWriter.Type.GENERIC.ordinal(), in.readInt());
         assertEquals(7, in.readLong());
         assertEquals(-1, in.readLong());
         assertEquals("slab", readString(in));
         assertEquals(0, in.readInt()); // FDS ids
         for (int i = 0; i < 16; i++)
            in.readDouble();
         assertEquals(1, in.readInt());
         assertEquals(GeomWriter.KIND_FACE, in.readByte());
         assertEquals(Color.RED.getRGB(), in.readInt());
      }
   }

   @Test
   void writesChangedImageUnderAlternateNameAndSkipsSameOne(@TempDir Path dir) throws Exception {
      File src = dir.resolve("bg.png").toFile(), outDir = dir.resolve("out").toFile();
      outDir.mkdir();
      ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", src);
      ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", new File(outDir, "bg.png"));
      Image img = Image.load(src.getPath(), FileSystem.INSTANCE.getStreamSrc(src.getPath(), 3));
      String alt = "bg.png".hashCode() + "-4x2.png";
      assertEquals(alt, TeciGeomWriter.writeImage(outDir, "bg.png", img));
      assertTrue(new File(outDir, alt).isFile());
      assertEquals("bg.png", TeciGeomWriter.writeImage(dir.toFile(), "bg.png", img));
   }
}
