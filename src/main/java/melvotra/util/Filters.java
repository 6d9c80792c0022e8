package melvotra.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Static methods to create {@link Predicate}s designed to filter objects of the target type.
 * Even though this is to generate Filters, the returned <b>Predicates correspond to the objects to
 * accept</b>, NOT the ones to filter.
 */
public class Filters extends Predicates {

  /** Returns a {@link Predicate} that filters everything. */
  public static <T> Predicate<T> rejectAll() {
    return alwaysFalse();
  }

  /** Returns a {@link Predicate} that filters everything. */
  public static <T> Predicate<T> rejectAll(Class<T> type) {
    return alwaysFalse();
  }

  /** Returns a {@link Predicate} that accepts everything. */
  public static <T> Predicate<T> acceptAll() {
    return alwaysTrue();
  }

  /** Returns a {@link Predicate} that accepts everything. */
  public static <T> Predicate<T> acceptAll(Class<T> type) {
    return alwaysTrue();
  }

  /**
   * Returns a {@link Predicate} that filters out only the specified object. All other objects are
   * accepted.
   */
  public static <T> Predicate<T> reject(T obj) {
    return new ExcludeOne<>(obj);
  }

  /**
   * Returns a {@link Predicate} that filters out only the specified objects. All other objects are
   * accepted.
   */
  public static <T> Predicate<T> reject(T... objs) {
    // A single element goes straight to ExcludeOne. An empty array falls through to an empty list,
    // so the result accepts everything.
    if (objs.length == 1) {
      return reject(objs[0]);
    } else {
      // Arrays shorter than five are wrapped as a list and searched linearly. Longer ones go
      // through Sets.fromArrayHS.
      Collection<T> coll = objs.length < 5 ? Arrays.asList(objs) : Sets.fromArrayHS(objs);
      return reject(coll);
    }
  }

  /**
   * Returns a {@link Predicate} that filters out only the specified objects. All other objects are
   * accepted.
   */
  public static <T> Predicate<T> reject(Collection<T> objs) {
    // The collection is stored as given, not copied, so later changes to it change what the
    // predicate rejects. Rejecting nothing is the same as acceptAll.
    if (objs.isEmpty()) {
      return acceptAll();
    } else if (objs.size() == 1) {
      return new ExcludeOne<>(objs.iterator().next());
    } else {
      return new ExcludeMultiple<>(objs);
    }
  }

  /**
   * Returns a {@link Predicate} that filters out only the specified objects. All other objects are
   * accepted.
   */
  public static <T> Predicate<T> reject(Collection<?> objs, Class<T> filterType) {
    // Same dispatch as reject(Collection). filterType only fixes T for the caller and is never
    // read.
    if (objs.isEmpty()) {
      return acceptAll();
    } else if (objs.size() == 1) {
      return new ExcludeOne<>(objs.iterator().next());
    } else {
      return new ExcludeMultiple<>(objs);
    }
  }

  /**
   * Returns a {@link Predicate} that accepts only the specified object. All other objects are
   * filtered.
   */
  public static <T> Predicate<T> accept(T obj) {
    return new AcceptOnlyOne<>(obj);
  }

  /**
   * Returns a {@link Predicate} that accepts only the specified objects. All other objects are
   * filtered.
   */
  public static <T> Predicate<T> accept(T... objs) {
    // Same size split as reject(T...). No one-element shortcut is needed because
    // accept(Collection) already handles size 1.
    Collection<T> coll = objs.length < 5 ? Arrays.asList(objs) : Sets.fromArrayHS(objs);
    return accept(coll);
  }

  /**
   * Returns a {@link Predicate} that accepts only the specified objects. All other objects are
   * filtered.
   */
  public static <T> Predicate<T> accept(Collection<? extends T> objs) {
    // Accepting nothing is the same as rejectAll. A non-empty collection is kept by reference, not
    // copied.
    if (objs.isEmpty()) {
      return rejectAll();
    } else if (objs.size() == 1) {
      return new AcceptOnlyOne<>(objs.iterator().next());
    } else {
      return new AcceptOnlyMultiple<>(objs);
    }
  }

  /**
   * Returns a {@link Predicate} that accepts only the specified objects. All other objects are
   * filtered.
   */
  public static <T> Predicate<T> accept(Collection<?> objs, Class<T> filterType) {
    // filterType only fixes T for the caller and is never read.
    if (objs.isEmpty()) {
      return rejectAll();
    } else if (objs.size() == 1) {
      return new AcceptOnlyOne<>(objs.iterator().next());
    } else {
      return new AcceptOnlyMultiple<>(objs);
    }
  }

  /** The sum of hashcodes of each element in the collection. */
  private static int hashAsSet(Collection<?> c) {
    // A sum does not depend on order, so the same elements in any order hash alike, which matches
    // equalAsSets. For example, element hashes 3 and 5 give 8 either way. Overflow wraps silently.
    int hashCode = 0;
    for (Object o : c) {
      hashCode += theUtil.hashCode(o);
    }
    return hashCode;
  }

  /**
   * Determine if two Collections contain the same elements. If the Collections are two Sets, their
   * {@link Set#equals(Object)} is used. Otherwise, checks that the Collections' sizes are equal,
   * and that all elements in the second are contained in the first.
   */
  private static boolean equalAsSets(Collection<?> c1, Collection<?> c2) {
    if (c1 instanceof Set && c2 instanceof Set) {
      return c1.equals(c2);
    }
    // Duplicates count toward size, so [a, a] and [a] are not equal here.
    return c1.size() == c2.size() && c1.containsAll(c2);
  }

  // Predicate that accepts everything except toExclude.
  private static class ExcludeOne<T> extends APredicate<T> implements Serializable {

    static final long serialVersionUID = 1L;

    public final Object toExclude;

    public ExcludeOne(Object toExclude) {
      this.toExclude = toExclude;
    }

    /** Returns true if the object is the one to filter out. */
    @Override
    public boolean shouldFilter(T obj) {
      // Objects.equals allows a null toExclude, in which case only null is rejected.
      return Objects.equals(toExclude, obj);
    }

    /** Returns whether the object meets this predicate. */
    @Override
    public boolean test(T obj) {
      // Equivalent to this.negate().shouldFilter(obj);
      return !Objects.equals(toExclude, obj);
    }

    /**
     * Returns whether the given object is an equivalent filter. Does not call
     * this.test(c) or c.test(this).
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ExcludeOne) {
        return Objects.equals(this.toExclude, ((ExcludeOne<?>) obj).toExclude);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Each filter kind xors its own constant, so ExcludeOne(x) and AcceptOnlyOne(x), which never
      // compare equal, usually hash differently.
      final int xorValue = 0x1672349f;
      return xorValue ^ theUtil.hashCode(toExclude);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> and(Predicate<? super T> other) {
      // Mixed kinds go to the static helpers below, with arguments in the order their signatures
      // take.
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.and((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.and((AcceptOnlyOne<?>)other, this);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.and((ExcludeMultiple<?>)other, this);
      } else if (other instanceof ExcludeOne<?>) {
        ExcludeOne<? super T> filter2 = (ExcludeOne<? super T>) other;
        // Rejecting x and also rejecting y rejects both. The same object twice leaves this
        // unchanged.
        if (Objects.equals(toExclude, filter2.toExclude)) {
          return this;
        } else {
          return (Predicate<T>) Filters.reject(toExclude, filter2.toExclude);
        }
      } else {
        return super.and(other);
      }
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    public Predicate<T> or(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.or((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.or((AcceptOnlyOne<?>)other, this);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.or((ExcludeMultiple<?>)other, this);
      } else if (other instanceof ExcludeOne<?>) {
        @SuppressWarnings("unchecked")
        ExcludeOne<? super T> filter2 = (ExcludeOne<? super T>) other;
        // "not x" or "not y" holds for every object when x and y differ, since no object equals
        // both.
        if (Objects.equals(toExclude, filter2.toExclude)) {
          return this;
        } else {
          return Filters.alwaysTrue();
        }
      } else {
        return super.or(other);
      }
    }

    /**
     * Returns a predicate that represents the logical negation of this one. Evaluating this
     * complement is equivalent to evaluating the unary negation of this one.
     * @see Predicate#negate()
     */
    @Override
    public Predicate<T> negate() {
      // Negation swaps the kind and keeps the same object, so negating twice gives an equal
      // filter.
      return new AcceptOnlyOne<>(toExclude);
    }
  }

  // Predicate that accepts everything except the toExclude objects.
  private static class ExcludeMultiple<T> extends APredicate<T> implements Serializable {

    static final long serialVersionUID = 1L;

    public final Collection<?> toExclude;

    public ExcludeMultiple(Collection<?> toExclude) {
      // Kept by reference, not copied.
      this.toExclude = toExclude;
    }

    /** Returns true if the object is one of those to filter out. */
    @Override
    public boolean shouldFilter(T obj) {
      return toExclude.contains(obj);
    }

    /** Returns whether the object meets this predicate. */
    @Override
    public boolean test(T obj) {
      // Equivalent to this.negate().shouldFilter(obj);
      return !toExclude.contains(obj);
    }

    /**
     * Returns whether the given object is an equivalent filter. Will not call
     * this.test(c) or c.test(this).
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ExcludeMultiple) {
        return Filters.equalAsSets(this.toExclude, ((ExcludeMultiple<?>) obj).toExclude);
      }
      return false;
    }

    @Override
    public int hashCode() {
      final int xorValue = 0x72437832;
      // hashAsSet ignores order, so this hash agrees with equalAsSets in equals.
      return xorValue ^ Filters.hashAsSet(toExclude);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> and(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.and((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.and((AcceptOnlyOne<?>)other, this);
      } else if (other instanceof ExcludeMultiple<?>) {
        ExcludeMultiple<? super T> filter2 = (ExcludeMultiple<? super T>) other;
        // Copied into a new set first so neither operand's collection is modified. The result
        // rejects anything either side rejects.
        Set<Object> objs = new HashSet<>(this.toExclude);
        objs.addAll(filter2.toExclude);
        return (Predicate<T>) Filters.reject(objs);
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.and(this, (ExcludeOne<?>)other);
      }
      return super.and(other);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> or(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.or((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.or((AcceptOnlyOne<?>)other, this);
      } else if (other instanceof ExcludeMultiple<?>) {
        ExcludeMultiple<? super T> filter2 = (ExcludeMultiple<? super T>) other;
        // An object fails the "or" only if both sides reject it, so the exclusions intersect. An
        // empty intersection becomes acceptAll through reject.
        Set<T> objs = new HashSet<>((Collection<T>) this.toExclude);
        objs.retainAll(filter2.toExclude);
        return Filters.reject(objs);
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.or(this, (ExcludeOne<?>)other);
      }
      return super.or(other);
    }

    /**
     * Returns a predicate that represents the logical negation of this one. Evaluating this
     * complement is equivalent to evaluating the unary negation of this one.
     * @see Predicate#negate()
     */
    @Override
    public Predicate<T> negate() {
      return new AcceptOnlyMultiple<>(toExclude);
    }
  }

  // Predicate that accepts only toInclude object.
  private static class AcceptOnlyOne<T> extends APredicate<T> implements Serializable {

    static final long serialVersionUID = 1L;

    public final Object toInclude;

    public AcceptOnlyOne(Object toInclude) {
      this.toInclude = toInclude;
    }

    /** Returns true unless the object is the one to accept. */
    @Override
    public boolean shouldFilter(T obj) {
      return !Objects.equals(obj, toInclude);
    }

    /** Returns whether the object meets this predicate. */
    @Override
    public boolean test(T obj) {
      // Equivalent to this.negate().shouldFilter(obj);
      return Objects.equals(obj, toInclude);
    }

    /**
     * Returns whether the given object is an equivalent filter. Will not call
     * this.test(c) or c.test(this).
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof AcceptOnlyOne) {
        return Objects.equals(this.toInclude, ((AcceptOnlyOne<?>) obj).toInclude);
      }
      return false;
    }

    @Override
    public int hashCode() {
      final int xorValue = 0x00f23fa3;
      return xorValue ^ theUtil.hashCode(toInclude);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    public Predicate<T> and(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.and((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        @SuppressWarnings("unchecked")
        AcceptOnlyOne<? super T> filter2 = (AcceptOnlyOne<? super T>) other;
        // No object equals two different targets, so different targets give alwaysFalse.
        if (Objects.equals(toInclude, filter2.toInclude)) {
          return this;
        } else {
          return Predicates.alwaysFalse();
        }
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.and(this, (ExcludeOne<?>)other);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.and(this, (ExcludeMultiple<?>)other);
      }
      return super.and(other);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> or(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        return Filters.or((AcceptOnlyMultiple<?>)other, this);
      } else if (other instanceof AcceptOnlyOne<?>) {
        AcceptOnlyOne<? super T> filter2 = (AcceptOnlyOne<? super T>) other;
        if (Objects.equals(toInclude, filter2.toInclude)) {
          return this;
        } else {
          // Accepts either target. reject/accept varargs keep the two objects as a small list.
          return (Predicate<T>) Filters.accept(toInclude, filter2.toInclude);
        }
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.or(this, (ExcludeOne<?>)other);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.or(this, (ExcludeMultiple<?>)other);
      }
      return super.or(other);
    }

    /**
     * Returns a predicate that represents the logical negation of this one. Evaluating this
     * complement is equivalent to evaluating the unary negation of this one.
     * @see Predicate#negate()
     */
    @Override
    public Predicate<T> negate() {
      return new ExcludeOne<>(toInclude);
    }
  }

  // Predicate that accepts only toInclude objects.
  private static class AcceptOnlyMultiple<T> extends APredicate<T> implements Serializable {

    static final long serialVersionUID = 1L;

    public final Collection<?> toInclude;

    public AcceptOnlyMultiple(Collection<?> toInclude) {
      this.toInclude = toInclude;
    }

    /** Returns true unless the object is one of those to accept. */
    @Override
    public boolean shouldFilter(T obj) {
      return !toInclude.contains(obj);
    }

    /** Returns whether the object meets this predicate. */
    @Override
    public boolean test(T obj) {
      // Equivalent to this.negate().shouldFilter(obj);
      return toInclude.contains(obj);
    }

    /**
     * Returns whether the given object is an equivalent filter. Will not call
     * this.test(c) or c.test(this).
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof AcceptOnlyMultiple) {
        return Filters.equalAsSets(this.toInclude, ((AcceptOnlyMultiple<?>) obj).toInclude);
      }
      return false;
    }

    @Override
    public int hashCode() {
      final int xorValue = 0x723498fa;
      return xorValue ^ Filters.hashAsSet(toInclude);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> and(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        // Intersection, copied so neither operand changes. An empty result becomes rejectAll, and
        // a single one becomes AcceptOnlyOne through accept.
        Set<T> objs = new HashSet<>((Collection<T>) this.toInclude);
        objs.retainAll(((AcceptOnlyMultiple<?>)other).toInclude);
        return Filters.accept(objs);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.and(this, (AcceptOnlyOne<?>)other);
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.and(this, (ExcludeOne<?>)other);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.and(this, (ExcludeMultiple<?>)other);
      }
      return super.and(other);
    }

    /**
     * Attempt to be a composite predicate more efficiently than {@link APredicate}'s default.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Predicate<T> or(Predicate<? super T> other) {
      if (other instanceof AcceptOnlyMultiple<?>) {
        // Union, copied so neither operand changes.
        Set<T> objs = new HashSet<>((Collection<T>) this.toInclude);
        objs.addAll((Collection<T>) ((AcceptOnlyMultiple<?>)other).toInclude);
        return Filters.accept(objs);
      } else if (other instanceof AcceptOnlyOne<?>) {
        return Filters.or(this, (AcceptOnlyOne<?>)other);
      } else if (other instanceof ExcludeOne<?>) {
        return Filters.or(this, (ExcludeOne<?>)other);
      } else if (other instanceof ExcludeMultiple<?>) {
        return Filters.or(this, (ExcludeMultiple<?>)other);
      }
      return super.or(other);
    }

    /**
     * Returns a predicate that represents the logical negation of this one. Evaluating this
     * complement is equivalent to evaluating the unary negation of this one.
     * @see Predicate#negate()
     */
    @Override
    public Predicate<T> negate() {
      return new ExcludeMultiple<>(toInclude);
    }
  }

  // Helpers that combine two of the filter kinds above into a simpler equivalent predicate.

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(AcceptOnlyMultiple<?> aom, AcceptOnlyOne<?> aoo) {
    // If the single object is already included, aom already covers the union.
    if (aom.toInclude.contains(aoo.toInclude)) {
      return (Predicate<T>) aom;
    } else {
      Set<Object> objs = new HashSet<>(aom.toInclude);
      objs.add(aoo.toInclude);
      return (Predicate<T>) Filters.accept(objs);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(ExcludeMultiple<?> em, ExcludeOne<?> eo) {
    // Only an object in toExclude that also equals eo.toExclude fails both sides. For example,
    // rejecting {a, b} or rejecting a fails only a. If eo.toExclude is not in toExclude, nothing
    // fails both.
    if (em.toExclude.contains(eo.toExclude)) {
      return (Predicate<T>) eo;
    } else {
      return alwaysTrue();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(AcceptOnlyMultiple<?> aom, ExcludeOne<?> eo) {
    // The "or" fails only for eo.toExclude, and only when aom does not include it.
    if (!aom.toInclude.contains(eo.toExclude)) {
      return (Predicate<T>) eo;
    } else {
      return alwaysTrue();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(AcceptOnlyMultiple<?> aom, ExcludeMultiple<?> em) {
    // An object fails only when it is excluded and not included. For example, include {a} or
    // exclude {a, b} gives reject {b}. The copy leaves em's collection untouched.
    Set<Object> toExclude = new HashSet<>(em.toExclude);
    toExclude.removeAll(aom.toInclude);
    return (Predicate<T>) Filters.reject(toExclude);
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(AcceptOnlyOne<?> aoo, ExcludeOne<?> eo) {
    // With different targets only eo.toExclude fails both sides. With the same target every object
    // passes.
    if (!Objects.equals(aoo.toInclude, eo.toExclude)) {
      return (Predicate<T>) eo;
    } else {
      return alwaysTrue();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> or(AcceptOnlyOne<?> aoo, ExcludeMultiple<?> em) {
    // If aoo.toInclude is not excluded, em alone decides. Otherwise that object is taken back out
    // of the exclusions.
    if (!em.toExclude.contains(aoo.toInclude)) {
      return (Predicate<T>) em;
    } else {
      Set<Object> toExclude = new HashSet<>(em.toExclude);
      toExclude.remove(aoo.toInclude);
      return (Predicate<T>) Filters.reject(toExclude);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(ExcludeMultiple<?> em, ExcludeOne<?> eo) {
    // The result rejects the union, unless eo.toExclude is already among em's exclusions.
    if (em.toExclude.contains(eo.toExclude)) {
      return (Predicate<T>) em;
    } else {
      Set<Object> objs = new HashSet<>(em.toExclude);
      objs.add(eo.toExclude);
      return (Predicate<T>) Filters.reject(objs);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(AcceptOnlyMultiple<?> aom, AcceptOnlyOne<?> aoo) {
    // Only aoo.toInclude can pass, and only if aom also includes it.
    if (aom.toInclude.contains(aoo.toInclude)) {
      return (Predicate<T>) aoo;
    } else {
      return Predicates.alwaysFalse();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(AcceptOnlyMultiple<?> aom, ExcludeOne<?> eo) {
    // For example, accept {a, b} and reject a gives AcceptOnlyOne(b) through accept. An emptied
    // set becomes rejectAll.
    if (!aom.toInclude.contains(eo.toExclude)) {
      return (Predicate<T>) aom;
    } else {
      Set<T> objs = new HashSet<>((Collection<T>) aom.toInclude);
      objs.remove(eo.toExclude);
      return Filters.accept(objs);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(AcceptOnlyMultiple<?> aom, ExcludeMultiple<?> em) {
    // Included minus excluded. An empty result becomes rejectAll through accept.
    Set<T> objs = new HashSet<>((Collection<T>) aom.toInclude);
    objs.removeAll(em.toExclude);
    return Filters.accept(objs);
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(AcceptOnlyOne<?> aoo, ExcludeOne<?> eo) {
    // The single accepted object survives unless it is the one rejected.
    if (!Objects.equals(aoo.toInclude, eo.toExclude)) {
      return (Predicate<T>) aoo;
    } else {
      return Filters.rejectAll();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Predicate<T> and(AcceptOnlyOne<?> aoo, ExcludeMultiple<?> em) {
    // The single accepted object survives unless em excludes it.
    if (!em.toExclude.contains(aoo.toInclude)) {
      return (Predicate<T>) aoo;
    } else {
      return Filters.rejectAll();
    }
  }

}
