package melvotra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.tools.ToolProvider;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.Quad;
import melvotra.io.LegacyDictionary;
import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IFilterStreamSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

class TeciIOTest {

   /** Reads a project stream the way a project file of the given version is read. */
   private static class ProjectInput extends ObjectInputStream {
      private final TeciIO d_io;

      ProjectInput(InputStream in, TeciIO io) throws IOException {
         super(in);
         d_io = io;
         enableResolveObject(true);
      }

      @Override protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
         Class<?> legacy = d_io.resolveClass(desc);
         return legacy != null ? legacy : super.resolveClass(desc);
      }

      @Override protected Object resolveObject(Object obj) {
         return d_io.resolveObject(obj);
      }
   }

   /** Writes an object of the class melvotra.util.theLinkedHashSet, a name that version 2 dropped. */
   @Test
   void oldClassNameIsReadAsTheCurrentClass(@TempDir Path dir) throws Exception {
      Path src = Files.createDirectories(dir.resolve("melvotra/util")).resolve("theLinkedHashSet.java");
      Files.writeString(src, "package melvotra.util; public class theLinkedHashSet<T> extends java.util.LinkedHashSet<T> {"
         + " private static final long serialVersionUID = 1L; }");
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
      byte[] stream;
      try (URLClassLoader old = new URLClassLoader(new URL[] {dir.toUri().toURL()})) {
         @SuppressWarnings("unchecked")
         Collection<Object> set = (Collection<Object>) old.loadClass("melvotra.util.theLinkedHashSet").getConstructor().newInstance();
         set.addAll(List.of("b", "a", new UnitDouble(2, SI.METER)));
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(set);
         }
         stream = bytes.toByteArray();
      }

      TeciIO io = new TeciIO(TeciIO.VERSION_001, List.of(List.of(new Pair<Unit,Unit>(SI.METER, NonSI.FOOT))));
      Object read = new ProjectInput(new ByteArrayInputStream(stream), io).readObject();
      assertEquals(LinkedHashSet.class, read.getClass());
      List<?> elems = List.copyOf((Collection<?>) read);
      assertEquals(List.of("b", "a"), elems.subList(0, 2));
      UnitDouble len = (UnitDouble) elems.get(2);
      assertSame(NonSI.FOOT, len.getUnit(), "the unit replacement applies to objects inside the stream");
      assertEquals(2, len.getRawValue(), 0);

      assertThrows(ClassNotFoundException.class,
         () -> new ProjectInput(new ByteArrayInputStream(stream), new TeciIO(TeciIO.VERSION_002)).readObject(),
         "from version 2 on the old name is no longer mapped");
   }

   /** Writes a file source of the class melvotra.io.StreamSources$FileSrc, a name that version 9 dropped. */
   @Test
   void oldFileSourceIsReadAsTheCurrentOne(@TempDir Path dir) throws Exception {
      Path src = Files.createDirectories(dir.resolve("melvotra/io")).resolve("StreamSources.java");
      Files.writeString(src, "package melvotra.io; public class StreamSources { public static class FileSrc implements java.io.Serializable {"
         + " private static final long serialVersionUID = 0L; private String filename = \"old.png\"; private IFileSystem fileSystem = FileSystem.INSTANCE; } }");
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
         "-d", dir.toString(), src.toString()));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (URLClassLoader old = new URLClassLoader(new URL[] {dir.toUri().toURL()});
           ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(old.loadClass("melvotra.io.StreamSources$FileSrc").getConstructor().newInstance());
      }
      Object read = new ProjectInput(new ByteArrayInputStream(bytes.toByteArray()), new TeciIO(TeciIO.VERSION_008)).readObject();
      IFileSrc file = (IFileSrc) ((IFilterStreamSrc) read).getBaseSource();
      assertEquals("old.png", file.getFilename());
   }

   @Test
   void oldPolygonsAreResolvedToCurrentOnes() {
      Point3d a = new Point3d(0, 0, 0), b = new Point3d(4, 0, 0), c = new Point3d(0, 4, 0);
      Point3d d = new Point3d(1, 1, 0), e = new Point3d(2, 1, 0), f = new Point3d(1, 2, 0);
      NGon twoLoops = new NGon(a, b, c, a, d, f, e, d);
      Object poly = new TeciIO(TeciIO.VERSION_003).resolveObject(twoLoops);
      assertEquals(GeneralPoly.class, poly.getClass());
      assertArrayEquals(new int[] {0, 4}, ((GeneralPoly) poly).loopOffsets);
      assertSame(twoLoops, new TeciIO(TeciIO.VERSION_004).resolveObject(twoLoops));
      NGon oneLoop = new NGon(a, b, c);
      assertSame(oneLoop, new TeciIO(TeciIO.VERSION_003).resolveObject(oneLoop));

      // a dart: old quads needn't be convex, current ones must
      Quad dart = new Quad(a, new Point3d(2, 1, 0), new Point3d(4, 0, 0), new Point3d(2, 4, 0));
      Object fixed = new TeciIO(TeciIO.VERSION_006).resolveObject(dart);
      assertEquals(NGon.class, fixed.getClass());
      assertArrayEquals(new Point3d[] {dart.p1, dart.p2, dart.p3, dart.p4}, ((NGon) fixed).points);
      assertSame(dart, new TeciIO(TeciIO.VERSION_007).resolveObject(dart));
   }

   @Test
   void unitsWithoutReplacementStay() {
      UnitDouble secs = new UnitDouble(3, SI.SECOND);
      TeciIO io = new TeciIO(TeciIO.CURR_VERSION, List.of(List.of(new Pair<Unit,Unit>(SI.METER, NonSI.FOOT)),
         List.of(new Pair<Unit,Unit>(SI.METER, NonSI.INCH))));
      assertSame(secs, io.resolveObject(secs));
      assertSame(NonSI.INCH, ((UnitDouble) io.resolveObject(new UnitDouble(1, SI.METER))).getUnit(), "a later replacement wins");
   }

   /** A name changed at versions 6 and 15 reads with the legacy class of the next change ahead of the file. */
   @Test
   void legacyClassDependsOnTheFileVersion() {
      for (int[] vc : new int[][] {{3, 5}, {6, 14}, {14, 14}, {15, 0}}) {
         LegacyDictionary dict = new LegacyDictionary(vc[0]);
         dict.addLegClass(TeciIO.VERSION_015, "melvotra.geometry.objs.WallGeom", melvotra.legacy.v14.geometry.objs.WallGeom.class);
         dict.addLegClass(TeciIO.VERSION_006, "melvotra.geometry.objs.WallGeom", melvotra.legacy.v5.geometry.objs.WallGeom.class);
         Class expected = vc[1] == 5 ? melvotra.legacy.v5.geometry.objs.WallGeom.class
            : vc[1] == 14 ? melvotra.legacy.v14.geometry.objs.WallGeom.class : null;
         assertEquals(expected, dict.resolveClass("melvotra.geometry.objs.WallGeom"), "version " + vc[0]);
         assertNull(dict.resolveClass("melvotra.geometry.objs.Mesh"));
      }
   }
}
