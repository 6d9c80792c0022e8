package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class PropertiesTest {
   static final IPropertySet.Prop<Integer> SIZE = new IPropertySet.Prop<>("size", 1);
   static final IPropertySet.Prop<String> NAME = new IPropertySet.Prop<>("name", "none");
   static final IPropertySet.Prop<String> OTHER = new IPropertySet.Prop<>("other", "x");

   @Test
   void knownPropertySetHoldsOnlyItsProps() {
      KnownPropertySet a = new KnownPropertySet(SIZE, NAME), b = new KnownPropertySet(SIZE, NAME);
      assertEquals(1, a.get(SIZE), "unset props read as their default");
      a.set(OTHER, "y");
      assertNull(a.get(OTHER));
      assertFalse(a.isDefined(OTHER));

      a.set(SIZE, 3);
      assertNotEquals(a, b);
      b.merge(a, List.of(SIZE, NAME));
      assertEquals(a, b);
      assertEquals(a.hashCode(), b.hashCode());

      b.setIfNotDefault(SIZE, 1);
      assertFalse(b.isDefined(SIZE), "setting the default value removes the prop");
      PropertySet copy = a.clone();
      a.set(NAME, "wall");
      assertEquals("none", copy.get(NAME));
   }

   @Test
   void teciPropsReadTypedValuesWithFallbacks() {
      TeciProps shared = new TeciProps();
      shared.setProperty("count", "5");
      TeciProps local = new TeciProps(shared);
      TypedProp<Integer> count = new TypedProp<>("count", 1);
      TypedProp<Long> seed = new TypedProp<>("melvotra.test.seed", 9L);

      assertEquals(5, local.get(count), "unset locally: read from the defaults");
      local.set(count, 7);
      assertEquals(7, local.getInt(count));
      local.setProperty("count", "seven");
      assertEquals(1, local.get(count), "an unparsable value reads as the default");
      assertEquals(9L, local.getSystemOverLocal(seed));
      System.setProperty("melvotra.test.seed", "42");
      try {
         assertEquals(42L, local.getSystemOverLocal(seed));
      } finally {
         System.clearProperty("melvotra.test.seed");
      }
      local.set("runlog", true);
      assertTrue(local.getBoolean("runlog", false));
      assertEquals("none", local.getString(NAME));
   }
}
