package melvotra.scene3d.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class PropsBuilderTest
{
   static final IPrimProps RED = new IPrimProps.Face(Color.RED, null, 0);
   static final IPrimProps BLUE = new IPrimProps.Face(Color.BLUE, null, 0);
   static final IPrimProps EDGE = new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0);

   @Test
   void buildsRunsAndFinalizesToTheSmallestSource()
   {
      PropsBuilder b = new PropsBuilder();
      b.add(RED, 3);
      b.add(new IPrimProps.Face(Color.RED, null, 0));
      b.add(BLUE);
      b.add(new UniformProps(EDGE), 2);
      assertEquals(7, b.size());
      assertArrayEquals(new IPrimProps[] {RED, RED, RED, RED, BLUE, EDGE, EDGE}, b.flatten(7));
      assertEquals(4, b.getUniformCount(0, 10));
      assertEquals(BLUE, b.get(4));

      IPropsSrc sub = b.subset(3, 3);
      assertEquals(RED, sub.get(0));
      assertEquals(BLUE, sub.get(1));
      assertEquals(EDGE, sub.get(2));
      assertTrue(b.subset(1, 2) instanceof UniformProps);
      assertSame(b, b.finalizeProps());

      PropsBuilder flat = new PropsBuilder();
      flat.add(RED);
      flat.add(BLUE);
      flat.add(RED);
      IPropsSrc f = flat.finalizeProps();
      assertTrue(f instanceof FlattenedProps);
      assertEquals(BLUE, f.get(1));
      assertEquals(1, f.getUniformCount(0, 3));

      PropsBuilder one = new PropsBuilder();
      one.add(EDGE, 5);
      assertEquals(new UniformProps(EDGE), one.finalizeProps());

      PropsBuilder copy = new PropsBuilder();
      copy.add(b, 6);
      assertArrayEquals(b.flatten(6), copy.flatten(6));
   }
}
