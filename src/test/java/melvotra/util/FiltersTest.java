package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class FiltersTest {

   @Test
   void algebraOfAcceptAndReject() {
      Predicate<String> acceptAB = Filters.accept("a", "b");
      Predicate<String> rejectB = Filters.reject("b");

      Predicate<String> onlyA = acceptAB.and(rejectB);
      assertEquals(Filters.accept("a"), onlyA, "accept{a,b} and reject{b} is accept{a}");
      assertTrue(onlyA.test("a"));
      assertFalse(onlyA.test("b"));

      assertTrue(Filters.alwaysTrue(Filters.reject("b").or(Filters.accept("b"))));
      assertTrue(Filters.alwaysFalse(Filters.accept("a").and(Filters.reject("a"))));
      assertEquals(Filters.reject("x", "y"), Filters.reject("x").and(Filters.reject("y")));
      assertEquals(Filters.accept("b"), Filters.reject("b").negate());
      assertTrue(((APredicate<String>)rejectB).shouldFilter("b"));

      assertSame(rejectB, Filters.and(Filters.acceptAll(), rejectB));
      assertTrue(Filters.alwaysFalse(Filters.and(rejectB, Filters.rejectAll())));
      assertTrue(Filters.alwaysTrue(Filters.or(rejectB, Filters.acceptAll())));
      assertTrue(Filters.alwaysFalse(Filters.accept(List.of())));
   }

   @Test
   void filteredViewsFollowTheirSource() {
      List<Object> src = new java.util.ArrayList<>(List.of("a", 1, "bb", 2.5, "ccc"));
      IFilteredCollection<String> strings = theUtil.filter(src, String.class);
      assertEquals(3, strings.size());
      IFilteredCollection<String> longStrings = theUtil.filter(strings, s -> s.length() > 1);
      assertEquals(List.of("bb", "ccc"), List.copyOf(longStrings));
      src.add("dddd");
      assertTrue(longStrings.contains("dddd"));
      assertFalse(longStrings.contains("a"));

      int[] calls = new int[1];
      Predicate<String> cached = Filters.cache(s -> { calls[0]++; return true; });
      cached.test("a");
      cached.test("a");
      assertEquals(1, calls[0]);
   }
}
