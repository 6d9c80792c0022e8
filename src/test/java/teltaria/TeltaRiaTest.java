package teltaria;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeltaRiaTest {

   /** The loader jar the Maven build makes from stubs/pyrosim, holding only the DataStore class. */
   private static final String s_jar = new File("target/pyrolite-stub.jar").getAbsolutePath();

   @TempDir static Path s_dir;

   @Test
   void loadFDSReadsObstructionsAndSurfaces() throws Exception {
      Path fds = s_dir.resolve("room.fds");
      Files.writeString(fds, String.join("\n",
         "&HEAD CHID='room', TITLE='two boxes' /",
         "&OBST ID='Table', XB=1.0,0.0, 0.0,2.0, 0.0,0.75, SURF_ID='WOOD' /",
         "&OBST XB=3,4,",
         "      0,1,0,3 SURF_ID=\"FIRE\" / a burner",
         "&SURF ID='FIRE', HRRPUA=1000.0, RGB=255,51,0 /",
         "&SURF ID='WOOD' RGB=153,102,51 /",
         "&TAIL /"));
      TeltaRia loader = TeltaRia.get(s_jar);
      loader.validate();
      IPyroDataStore ds = loader.loadFDS(null, fds.toString(), new PyroLoadOptions());

      List<IPyroGeomSrc> objs = new ArrayList<>(ds.getGeomObjs());
      assertEquals(2, objs.size());
      IPyroGeomSrc table = objs.get(0), burner = objs.get(1);
      assertEquals("Table", table.getName());
      assertEquals(IPyroGeomSrc.TYPE_OBSTRUCTION, table.getType());
      IPyroGeom box = table.getGeomRoot().getGeom();
      assertEquals(IPyroGeom.TYPE_AABOX, box.getType());
      assertBox(box, 0, 0, 0, 1, 2, 0.75);
      assertBox(burner.getGeomRoot().getGeom(), 3, 0, 0, 4, 1, 3);

      assertEquals("WOOD", table.getSurfaces()[0].getName());
      assertEquals(new java.awt.Color(153, 102, 51), table.getSurfaces()[0].getColor());
      assertEquals(new java.awt.Color(255, 51, 0), burner.getSurfaces()[0].getColor());
      assertSame(burner.getSurfaces()[0], burner.getPrimProps()[5].getSurface());
      assertEquals(2, ds.getSurfaces().size());
   }

   private static void assertBox(IPyroGeom box, double... minMax) {
      PyroPoint3d[] bb = box.getBoundingBox();
      assertArrayEquals(minMax, new double[] {bb[0].x, bb[0].y, bb[0].z, bb[1].x, bb[1].y, bb[1].z}, 1e-12);
   }

   @Test
   void missingJarFailsValidationAndPyroSimFilesAreRefused() throws Exception {
      TeltaRia missing = TeltaRia.get(s_dir.resolve("nowhere.jar").toString());
      assertThrows(FileNotFoundException.class, missing::validate);
      assertThrows(FileNotFoundException.class, () -> missing.loadFDS(null, "x.fds", new PyroLoadOptions()));

      Path psm = Files.writeString(s_dir.resolve("model.psm"), "PSM");
      Exception e = assertThrows(IOException.class, () -> TeltaRia.get(s_jar).loadPyroSim(null, psm.toString(), new PyroLoadOptions()));
      assertTrue(e.getMessage().contains("model.psm"));
   }
}
