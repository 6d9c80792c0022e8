package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.Pair;

class CadSplitterTest {
   static final IPrimProps RED = new IPrimProps.Face(Color.RED, null, 0), GREEN = new IPrimProps.Face(Color.GREEN, null, 0),
         LINE = new IPrimProps.Edge(Color.BLUE, 1, IPrimProps.DEF_STIPPLE, 0);

   static DisplayGeom mixed() {
      Point3d a = new Point3d(0, 0, 0), b = new Point3d(1, 0, 0), c = new Point3d(0, 1, 0);
      PropsBuilder props = new PropsBuilder();
      props.add(RED);
      props.add(LINE);
      props.add(GREEN);
      return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(new Triangle(a, b, c), new LineSeg(a, c), new Triangle(c, b, a))),
            props.finalizeProps());
   }

   @Test
   void splitsFacesFromLinesKeepingTheirProps() {
      CadSplitter splitter = new CadSplitter();
      Pair<DisplayGeom, DisplayGeom> split = splitter.splitDisplay(mixed());
      assertEquals(2, split.v1.node.getNumPrims(7));
      assertEquals(2, split.v1.node.getNumPrims(1));
      assertEquals(RED, split.v1.props.get(0));
      assertEquals(GREEN, split.v1.props.get(1));
      assertEquals(1, split.v2.node.getNumPrims(7));
      assertEquals(0, split.v2.node.getNumPrims(1));
      assertEquals(LINE, split.v2.props.get(0));
   }

   @Test
   void splitsNodeTreesAndPassesUnmixedNodesWhole() {
      CadSplitter splitter = new CadSplitter();
      DisplayGeom lines = new DisplayGeom(GeomNodeUtil.newNode(new LineSeg(new Point3d(), new Point3d(1, 1, 1))),
            new melvotra.scene3d.geom.UniformProps(LINE));
      Node lineNode = new Node(2, "lines", TransformUtil.IDENTITY, new IImportSession.NodeProps(), lines, List.of());
      Node parent = new Node(1, "parent", TransformUtil.translate(1, 0, 0), new IImportSession.NodeProps(), mixed(),
            List.of(lineNode));
      List<Pair<Node, Node>> result = splitter.splitGeom(List.of(parent, lineNode));
      Pair<Node, Node> p = result.get(0);
      assertEquals(2, p.v1.dg.node.getNumPrims(1));
      assertTrue(p.v1.children.isEmpty());
      assertEquals(1, p.v2.dg.node.getNumPrims(2));
      assertSame(lineNode, p.v2.children.iterator().next());
      assertSame(parent.transform, p.v1.transform);
      assertNull(result.get(1).v1);
      assertSame(lineNode, result.get(1).v2);
   }
}
