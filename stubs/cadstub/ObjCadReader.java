// Stand-in for the native CAD readers behind melvotra.cad.in.CadImporter (the ifcengine library with the Teigha,
// FBX, IFC and glTF SDKs), which can't be had here: stubs/native/cadimporter.c forwards CadImporter's natives to
// this class. It reads Wavefront OBJ files (vertices, faces, lines, groups, .mtl diffuse colours) the way the FBX
// SDK opens them, and drives the IImportSession callbacks as the SDK does: materials first, then one node per
// group with its faces as a shell and its lines as polylines, with progress through the JNI progress buffer.
package cadstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import melvotra.cad.in.IImportSession;

public class ObjCadReader {
   private static final int TYPE_FBX = 1;
   private static final int EXPORTER_SIMLAB = 0, EXPORTER_UNKNOWN = 1, EXPORTER_UNREAL = 2;

   private static final Map<Long, ObjCadReader> s_readers = new ConcurrentHashMap<>();
   private static final AtomicLong s_nextId = new AtomicLong(1);

   private double[] d_verts = new double[0];
   private int d_numVerts;
   private final Map<String, double[]> d_mtls = new LinkedHashMap<>();
   private final List<Group> d_groups = new ArrayList<>();
   private final StringBuilder d_header = new StringBuilder();

   private static class Group {
      final String name;
      final List<int[]> faces = new ArrayList<>(), lines = new ArrayList<>();
      final List<Integer> faceMtls = new ArrayList<>();

      Group(String name) {
         this.name = name;
      }
   }

   static long create() {
      long id = s_nextId.getAndIncrement();
      s_readers.put(id, new ObjCadReader());
      return id;
   }

   static void destroy(long id) {
      s_readers.remove(id);
   }

   static int open(long id, String fileName, ByteBuffer progress) throws IOException {
      ObjCadReader reader = new ObjCadReader();
      reader.read(new File(fileName), progress);
      s_readers.put(id, reader);
      return TYPE_FBX;
   }

   static int getLengthUnit(long id) {
      return 0; // OBJ files carry no length unit
   }

   static double[] getModelBounds(long id) {
      ObjCadReader r = s_readers.get(id);
      double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
            -Double.MAX_VALUE };
      for (int i = 0; i < r.d_numVerts * 3; i++) {
         b[i % 3] = Math.min(b[i % 3], r.d_verts[i]);
         b[3 + i % 3] = Math.max(b[3 + i % 3], r.d_verts[i]);
      }
      return b;
   }

   static int setTriangulationParams(long id, double normTol, int udiv) {
      return 0; // OBJ geometry is already faceted
   }

   static int setIfcParameters(long id, int grouping) {
      return 0;
   }

   static int detectExporter(long id) {
      String header = s_readers.get(id).d_header.toString().toLowerCase();
      return header.contains("simlab") ? EXPORTER_SIMLAB : header.contains("unreal") ? EXPORTER_UNREAL : EXPORTER_UNKNOWN;
   }

   static void importCad(long id, IImportSession session, ByteBuffer progress) {
      ObjCadReader r = s_readers.get(id);
      List<String> mtlNames = new ArrayList<>(r.d_mtls.keySet());
      for (int m = 0; m < mtlNames.size(); m++) {
         double[] kd = r.d_mtls.get(mtlNames.get(m));
         session.beginMaterial(m, mtlNames.get(m), false);
         session.setMatlChnlColor(IImportSession.MatlChannel.DIFFUSE.ordinal(), kd[0], kd[1], kd[2]);
         session.endMaterial();
      }
      for (int g = 0; g < r.d_groups.size(); g++) {
         Group group = r.d_groups.get(g);
         progress(progress, g, r.d_groups.size(), "Importing " + group.name);
         session.beginNode(group.name, new IImportSession.NodeProps());
         if (!group.faces.isEmpty()) {
            int size = 0;
            for (int[] f : group.faces)
               size += f.length + 1;
            int[] faceList = new int[size];
            int ix = 0;
            for (int[] f : group.faces) {
               faceList[ix++] = f.length;
               System.arraycopy(f, 0, faceList, ix, f.length);
               ix += f.length;
            }
            int none = IImportSession.MeshElementMapping.NONE.ordinal();
            session.shellProc(IImportSession.FaceOrient.CCW.ordinal(), Arrays.copyOf(r.d_verts, 3 * r.d_numVerts),
                  faceList, null, null, null, none, null, null, none, null, null, none, null, null,
                  group.faceMtls.stream().mapToInt(Integer::intValue).toArray());
         }
         for (int[] line : group.lines) {
            double[] xyzs = new double[3 * line.length];
            for (int k = 0; k < line.length; k++)
               System.arraycopy(r.d_verts, 3 * line[k], xyzs, 3 * k, 3);
            session.polylineOut(xyzs);
         }
         session.endNode();
      }
      progress(progress, r.d_groups.size(), r.d_groups.size(), "");
   }

   /** Publishes progress to the JNI progress buffer (current, max, running flag, message) and checks for cancel. */
   private static void progress(ByteBuffer buffer, int curr, int max, String msg) {
      synchronized (buffer) {
         if (buffer.getInt(8) == 0)
            throw new CancellationException();
         buffer.putInt(0, curr);
         buffer.putInt(4, max);
         int len = Math.min(msg.length(), (buffer.capacity() - 16) / 2);
         buffer.putInt(12, len);
         for (int i = 0; i < len; i++)
            buffer.putChar(16 + 2 * i, msg.charAt(i));
      }
   }

   private void read(File file, ByteBuffer progress) throws IOException {
      if (!file.getName().toLowerCase().endsWith(".obj"))
         throw new IOException("Unsupported file format: " + file.getName());
      long total = Math.max(1, file.length()), done = 0;
      String name = file.getName();
      Group group = null;
      int mtl = -1, lineNo = 0;
      try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
         for (String line; (line = in.readLine()) != null;) {
            done += line.length() + 1;
            if (++lineNo % 1000 == 0)
               progress(progress, (int)(done * 100 / total), 100, "Reading " + name);
            line = line.trim();
            if (line.startsWith("#")) {
               if (d_groups.isEmpty() && d_numVerts == 0)
                  d_header.append(line).append('\n');
               continue;
            }
            String[] tok = line.split("\\s+");
            String rest = line.substring(tok[0].length()).trim();
            try {
               switch (tok[0]) {
               case "v":
                  addVertex(Double.parseDouble(tok[1]), Double.parseDouble(tok[2]), Double.parseDouble(tok[3]));
                  break;
               case "f":
               case "l":
                  if (group == null)
                     d_groups.add(group = new Group(name));
                  int[] ixs = new int[tok.length - 1];
                  for (int k = 0; k < ixs.length; k++) {
                     int ix = Integer.parseInt(tok[k + 1].split("/")[0]);
                     ixs[k] = ix < 0 ? d_numVerts + ix : ix - 1;
                     if (ixs[k] < 0 || ixs[k] >= d_numVerts)
                        throw new IOException(String.format("%s:%d: no vertex %d", name, lineNo, ix));
                  }
                  if (tok[0].equals("f")) {
                     group.faces.add(ixs);
                     group.faceMtls.add(mtl);
                  } else
                     group.lines.add(ixs);
                  break;
               case "g":
               case "o":
                  d_groups.add(group = new Group(rest.isEmpty() ? name : rest));
                  break;
               case "usemtl":
                  mtl = new ArrayList<>(d_mtls.keySet()).indexOf(rest);
                  break;
               case "mtllib":
                  readMtl(new File(file.getParentFile(), rest));
                  break;
               default:
                  break; // texture coordinates, normals, smoothing groups ... are not read
               }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
               throw new IOException(String.format("%s:%d: can't read \"%s\"", name, lineNo, line), e);
            }
         }
      }
      d_groups.removeIf(g -> g.faces.isEmpty() && g.lines.isEmpty());
      if (d_groups.isEmpty())
         throw new IOException(name + ": no faces or lines found");
      progress(progress, 100, 100, "");
   }

   private void readMtl(File file) throws IOException {
      if (!file.isFile())
         return; // a missing material library leaves the faces without materials, as the SDK does
      double[] kd = null;
      for (String line : Files.readAllLines(file.toPath())) {
         String[] tok = line.trim().split("\\s+");
         if (tok[0].equals("newmtl"))
            d_mtls.put(line.trim().substring(6).trim(), kd = new double[] { 0.8, 0.8, 0.8 });
         else if (tok[0].equals("Kd") && kd != null)
            for (int i = 0; i < 3; i++)
               kd[i] = Double.parseDouble(tok[1 + i]);
      }
   }

   private void addVertex(double x, double y, double z) {
      if (3 * d_numVerts + 3 > d_verts.length)
         d_verts = Arrays.copyOf(d_verts, Math.max(48, 2 * d_verts.length));
      d_verts[3 * d_numVerts++] = x;
      d_verts[3 * d_numVerts - 2] = y;
      d_verts[3 * d_numVerts - 1] = z;
   }
}
