package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.PropertySet;
import melvotra.util.TaskProgress;

class CadImporterTest {
   static final String MTL = "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n";
   static final String OBJ = "# two groups\nmtllib m.mtl\nv 0 0 0\nv 2 0 0\nv 2 1 0\nv 0 1 0\nv 0 0 3\n"
         + "g floor\nusemtl red\nf 1 2 3 4\ng post\nusemtl blue\nf 1 2 5\nl 1 5\n";

   static File write(Path dir, String name, String text) throws IOException {
      return Files.writeString(dir.resolve(name), text).toFile();
   }

   static GeomImportSession.ICallback callback() {
      return new GeomImportSession.ACallback() {
         @Override
         public IMaterial createMaterial(GeomImportSession.Material matl, IMatAttrs attrs) {
            return () -> attrs;
         }
      };
   }

   static AABox bounds(Node node) {
      AABox result = new AABox();
      node.dg.node.getBoundingBox(GeomUtil.getBoundsTransformer(node.transform.getInfo(), result));
      return result;
   }

   @Test
   void importsObjGroupsAsNodesInDestinationUnit(@TempDir Path dir) throws Exception {
      write(dir, "m.mtl", MTL);
      File obj = write(dir, "model.obj", OBJ);
      PropertySet props = new PropertySet();
      props.set(IGeomImportSession.DST_LENGTH_UNIT, SI.MILLI(SI.METER));
      try (CadImporter importer = new CadImporter()) {
         importer.openCad(new TaskProgress(), obj.getPath());
         assertEquals(new AABox(0, 0, 0, 2, 1, 3), importer.getModelBounds());
         assertEquals(CadImporter.Exporter.UNKNOWN, importer.detectExporter());
         IGeomImportSession session = importer.createCompatibleGeomTarget(callback(), props);
         importer.importCad(new TaskProgress(), session);
         List<Node> nodes = new ArrayList<>(session.finalizeGeom());

         assertEquals(List.of("floor", "post"), nodes.stream().map(n -> n.name).toList());
         assertEquals(new AABox(0, 0, 0, 2000, 1000, 0), bounds(nodes.get(0)));
         assertEquals(new AABox(0, 0, 0, 2000, 0, 3000), bounds(nodes.get(1)));
         assertEquals(2, session.getMaterials().size());
         assertEquals(1, nodes.get(0).dg.node.getNumPrims(1));
         assertEquals(Color.RED, nodes.get(0).dg.props.get(0).getMaterial().getAttributes().get(IMatAttrs.DIFFUSE_COLOR));
         Node post = nodes.get(1);
         assertEquals(1, post.dg.node.getNumPrims(1));
         assertEquals(1, post.dg.node.getNumPrims(2));
         assertEquals(Color.BLUE, post.dg.props.get(0).getMaterial().getAttributes().get(IMatAttrs.DIFFUSE_COLOR));
         assertTrue(post.dg.props.get(1) instanceof IPrimProps.Edge);
      }
   }

   @Test
   void unreadableFileIsAnError(@TempDir Path dir) throws Exception {
      File bad = write(dir, "bad.obj", "v 1 2\nf 1 2 3\n");
      File none = write(dir, "empty.obj", "# nothing\n");
      try (CadImporter importer = new CadImporter()) {
         IOException e = assertThrows(IOException.class, () -> importer.openCad(new TaskProgress(), bad.getPath()));
         assertTrue(e.getMessage().contains("bad.obj:1"), e.getMessage());
         assertThrows(IOException.class, () -> importer.openCad(new TaskProgress(), none.getPath()));
         assertThrows(IOException.class, () -> importer.openCad(new TaskProgress(), dir.resolve("missing.obj").toString()));
      }
   }
}
