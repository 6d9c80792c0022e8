package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.PropertySet;

class GeomImportSessionTest {
   static AABox bounds(Node node, int prim) {
      return GeomUtil.explodeToTypes(node.dg.node.getLocalGeom(), 7).get(prim).getBoundingBox(new AABox());
   }

   @Test
   void buildsCadPrimitivesInTheModelTransform() {
      GeomImportSession session = new GeomImportSession(CadImporterTest.callback(), new PropertySet());
      session.beginNode("block", new IImportSession.NodeProps());
      session.pushModelTransform(new double[] { 1, 0, 0, 10, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
      session.setCurrentColor(0, 255, 0, 255);
      // a 2-D polyline from (0,0) to (2,0) whose bulge of 1 makes it a half circle below the chord
      assertTrue(session.plineProc(0, new double[] { 0, 0, 2, 0 }, new double[] { 1, 0 }, null, null, 0, null, false,
            null, 0, 0));
      session.popModelTransform();
      assertTrue(session.circularArcProc(new double[] { 0, 0, 0 }, new double[] { 1, 1, 0 }, new double[] { 2, 0, 0 }, 0,
            null));
      // a square face with a square hole (negative loop size), given clockwise
      session.shellProc(IImportSession.FaceOrient.CW.ordinal(),
            new double[] { 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 4, 0, 1, 1, 0, 3, 1, 0, 3, 3, 0, 1, 3, 0 },
            new int[] { 4, 0, 3, 2, 1, -4, 4, 5, 6, 7 }, null, null, null, 0, null, null, 0, null, null, 0, null, null, null);
      assertFalse(session.textProc(new double[3], new double[3], new double[3], "A", false, 0, null));
      session.endNode();
      List<Node> nodes = new ArrayList<>(session.finalizeGeom());

      Node node = nodes.get(0);
      assertEquals(2, node.dg.node.getNumPrims(2));
      assertEquals(1, node.dg.node.getNumPrims(1));
      AABox pline = bounds(node, 0), arc = bounds(node, 1);
      assertEquals(10, pline.getMinX(), 1e-9);
      assertEquals(12, pline.getMaxX(), 1e-9);
      assertEquals(-1, pline.getMinY(), 1e-9);
      assertEquals(0, pline.getMaxY(), 1e-9);
      assertEquals(1, arc.getMaxY(), 1e-9);
      assertEquals(0, arc.getMinY(), 1e-9);
      assertEquals(Color.GREEN, ((IPrimProps.AProps)node.dg.props.get(0)).color);
      assertEquals(2, GeomUtil.getLoops((IPolygon)GeomUtil.explodeToTypes(node.dg.node.getLocalGeom(), 1).get(0)).length);
   }
}
