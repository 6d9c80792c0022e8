package melvotra.cad.in.teigha;

import static org.junit.jupiter.api.Assertions.*;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.util.PropertySet;

class TeighaTriangulationPnlTest {
   @Test
   void editsTriangulationPropsAndLeavesDefaultsUnset() {
      PropertySet src = new PropertySet();
      src.set(TeighaTriangulationPnl.NORMAL_TOLERANCE, new UnitDouble(30, NonSI.DEGREE_ANGLE));
      src.set(TeighaTriangulationPnl.BETWEEN_KNOTS, 7);
      TeighaTriangulationPnl pnl = new TeighaTriangulationPnl();
      pnl.init(src);
      PropertySet dst = new PropertySet();
      assertSame(dst, pnl.commit(dst));
      assertEquals(30, dst.get(TeighaTriangulationPnl.NORMAL_TOLERANCE).get(NonSI.DEGREE_ANGLE), 1e-9);
      assertEquals(7, dst.get(TeighaTriangulationPnl.BETWEEN_KNOTS));

      pnl.init(new PropertySet());
      PropertySet defaults = new PropertySet();
      pnl.preview(defaults);
      assertFalse(defaults.isDefined(TeighaTriangulationPnl.NORMAL_TOLERANCE));
      assertFalse(defaults.isDefined(TeighaTriangulationPnl.BETWEEN_KNOTS));
   }
}
