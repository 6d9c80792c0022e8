package melvotra.scene3d.tools.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.tools.AdvancedToolTest;

class RotateToolTest
{
   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   private static Point3d apply(IntFunction<?> xforms, int ix, Point3d p)
   {
      Point3d q = new Point3d(p);
      ((ITransform)xforms.apply(ix)).toMatrix(false).transform(q);
      return q;
   }

   @Test
   void generateTransformsRotatesCopiesAboutBaseWhenDofAllows()
   {
      Point3d base = new Point3d(1, 1, 0);
      Vector3d up = new Vector3d(0, 0, 1);
      IntFunction<?> quarter = RotateTool.generateTransforms(() -> IDOF.FREE, base, up, Math.PI / 2);
      assertTrue(new Point3d(1, 2, 0).epsilonEquals(apply(quarter, 0, new Point3d(2, 1, 0)), 1e-9));
      assertTrue(new Point3d(0, 1, 0).epsilonEquals(apply(quarter, 1, new Point3d(2, 1, 0)), 1e-9));
      assertSame(TransformUtil.IDENTITY, RotateTool.generateTransforms(() -> IDOF.NONE, base, up, 1).apply(0));
      assertSame(TransformUtil.IDENTITY, RotateTool.generateTransforms(() -> IDOF.FREE, base, up, Double.NaN).apply(3));
   }

   @Test
   void threeClicksGiveBaseReferenceAndAngleAndCommit() throws Exception
   {
      List<Object> calls = new ArrayList<>();
      ITransformMgr mgr = new ITransformMgr()
      {
         @Override public IDOF getDOF() { return IDOF.FREE; }
         @Override public void modify(IntFunction<? extends ITransform> xforms) { calls.add(xforms); }
         @Override public void commit() { calls.add("commit"); }
         @Override public void cancel() { calls.add("cancel"); }
      };
      INativeDisplayProps dprops = new INativeDisplayProps()
      {
         @Override public IMaterial getNativeMat(IMaterial mat) { return mat; }
         @Override public double getCurveError() { return 0.01; }
         @Override public double getFaceError() { return 0.01; }
      };
      SwingUtilities.invokeAndWait(() -> {
         AdvancedToolTest.Host host = new AdvancedToolTest.Host();
         RotateTool tool = new RotateTool(host, mgr, new ModelScene(), dprops, host);
         tool.activate();
         host.click(tool, 200, 150);
         assertEquals(new Point3d(1, 1, 0), tool.getAngledSnapBasis());
         host.click(tool, 300, 150);
         tool.mouseMoved(host.mouse(MouseEvent.MOUSE_MOVED, 200, 50));
         Object live = calls.get(calls.size() - 1);
         assertTrue(new Point3d(1, 2, 0).epsilonEquals(apply((IntFunction<?>)live, 0, new Point3d(2, 1, 0)), 1e-9));
         host.click(tool, 200, 50);
         assertTrue(calls.contains("commit"));
         assertEquals(null, tool.getAngledSnapBasis());
         tool.deactivate();
      });
   }
}
