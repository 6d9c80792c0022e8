/*
 * Builds a reverse-dependency map of an object graph and answers "who depends on this?" questions
 * from it. Starting from a root, takeSnapshot walks each reachable object through several routes:
 * its explicit DepList links, the callback's children, the elements of collections, maps and
 * arrays, and its non-static fields read by reflection. add records the walking object as a parent
 * of each child that turns out to be important. d_map is the shared state: it marks visited
 * objects and holds their parent entries. The query methods then walk from a depended-on object up
 * through recorded parents, so a snapshot must be taken before they return anything.
 */
package melvotra.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public class DepSnapshot {

    //---------------------------------------------------------------------------------------------------
    // Constructors

    protected DepSnapshot(ICallback callback) {
        // An empty collection makes accept fall back to a type filter, so by default every
        // IDomainObject counts as interesting.
        this(callback, Collections.EMPTY_LIST);
    }

    protected DepSnapshot(ICallback callback, Collection<?> interestingDepOns) {
        this(callback, accept(interestingDepOns));
    }

    /**
     * A Set argument is passed to Filters.accept as is, so its own equality rules decide
     * membership; any other non-empty collection is first wrapped in an IdentityHashSet.
     */
    private static Predicate<Object> accept(Collection<?> interestingDepOns) {
        if (interestingDepOns.isEmpty()) {
            return new TypeFilter(IDomainObject.class);
        } else if (interestingDepOns instanceof Set) {
            return Filters.accept(interestingDepOns);
        } else {
            return Filters.accept(new IdentityHashSet(interestingDepOns));
        }
    }

    protected DepSnapshot(ICallback callback, Predicate<Object> interestingDepOns) {
        d_map = new LinkedIdentityHashMap<>();
        d_interestingDepOns = interestingDepOns;
        d_callback = callback;
    }

    /**
     * Walks ser's graph and, if anything interesting is reachable, records root as ser's parent
     * under a WEAK link.
     */
    public void start(Mediator root, Object ser) {
        add(root, ser, DLink.WEAK);
    }

    /**
     * A key with a null value was visited but leads to nothing interesting; a key with a set is
     * important, and the set may be empty, as for a root. The presence of a key also stops a
     * revisit, which is what ends cycles.
     */
    public final Map<Object,Set<IParentEntry>> d_map;

    private final Predicate<Object> d_interestingDepOns;

    /**
     * Field lists and skip decisions are cached per class, so reflection and the callback run once
     * per class for this snapshot.
     */
    private final Map<Class,List<Field>> d_fieldCache = new HashMap();
    private final Map<Class,Boolean> d_skipClassCache = new HashMap();
    private final ICallback d_callback;

    /**
     * Only non-static fields are kept, and only when their declared type is not skippable and they
     * do not carry the SkipDep annotation.
     */
    private final Predicate<Field> d_fieldFilter = field ->
            !Modifier.isStatic(field.getModifiers()) &&
            !isSkippable(field.getType()) &&
            !field.isAnnotationPresent(SkipDep.class);

    /**
     * Only the fields declared by the class itself are listed; takeSnapshot climbs the
     * superclasses and looks each one up separately.
     */
    private final Function<Class, List<Field>> d_fieldFunc = clazz ->
            Stream.of(clazz.getDeclaredFields()).
                   filter(d_fieldFilter).
                   collect(Collectors.toList());

    abstract static public interface IParentEntry {
        public abstract Object getSource(); //parent
    }

    /**
     * A parent that is not an IDirectDependent; hashing and equality use the parent's identity,
     * and equals also matches the bare parent object.
     */
    private static class IndirectEntry implements IParentEntry {

        public final Object obj;

        public IndirectEntry(Object obj) {
            this.obj = obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o == obj || o instanceof IndirectEntry && ((IndirectEntry) o).obj == obj;
        }

        @Override
        public Object getSource() {
            return obj;
        }
    }

    /**
     * Equality ignores link, so a parent set holds at most one DirectEntry per source, whatever
     * its link type.
     */
    private static class DirectEntry implements IParentEntry {
        public final DLink   link;
        public final IDirectDependent source;

        public DirectEntry(DLink link, IDirectDependent source) {
            this.source = source;
            this.link = link;
        }

        @Override
        public int hashCode() {
            // we want to consider all DirectEntries to an object to be the same
            return -1826424077 + System.identityHashCode(source);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                    obj instanceof DirectEntry && source == ((DirectEntry)obj).source;
        }

        @Override
        public Object getSource() {
            return source;
        }
    }


    /**
     * Returns whether child is important, and records parent in child's set only in that case.
     * revDeps cannot be null here, because takeSnapshot puts null only when it returns false.
     */
    private boolean add(Object parent, Object child, DLink link) {
        if (child == null)
            return false;
        assert parent != null;
        boolean childImportant = takeSnapshot(child);

        if (childImportant) {
            Set<IParentEntry> revDeps = d_map.get(child);
            assert revDeps != null;
            if (parent instanceof IDirectDependent) {
                DirectEntry entry = new DirectEntry(link, (IDirectDependent) parent);
                // Example: P first links C as WEAK, then as a stronger type; the old entry is
                // removed and the new one added. A later WEAK link from P is a no-op, because add
                // finds an equal entry, so the stronger link is kept.
                if (link != DLink.WEAK)
                    revDeps.remove(entry); // Stronger link types should overwrite
                revDeps.add(entry);
            } else {
                revDeps.add(new IndirectEntry(parent));
            }
        }
        return childImportant;
    }

    /**
     * The empty set is stored before any recursion, so an object reached again while it is still
     * being walked returns true at that point. Its final value is settled only at the end.
     */
    public boolean takeSnapshot(Object obj) {
        if (obj instanceof Mediator) // veto mediators, is meta object that is not actually owned by object
            return false;

        if (d_map.containsKey(obj)) {
            Set<IParentEntry> parents = d_map.get(obj);
            return parents != null;
        }
        d_map.put(obj, new LinkedHashSet<>());

        // The object is important if it passes the filter or any child is important. The |=
        // operator does not short-circuit, so every child is still walked.
        boolean recordDependency = d_interestingDepOns.test(obj);

        // An IDirectDependent lists its own links, and each link is recorded with the type it
        // declared.
        if (obj instanceof IDirectDependent) {
            DepList deps = new DepList();
            ((IDirectDependent) obj).takeDepSnapshot(deps);
            for (Pair<DLink, Object> dep : deps.getLinks())
                recordDependency |= add(obj, dep.v2, dep.v1);
        }

        boolean useReflection = true;

        // Callback children are walked directly, not through add, so they add to this object's
        // importance but get no parent entry for it.
        for (Object child : d_callback.getChildren(obj)) {
            recordDependency |= takeSnapshot(child);
        }

        // Elements of a collection or map that is not an IDirectDependent become WEAK children.
        // The container's own fields are reflected only when the callback allows it, which by
        // default it does not.
        if (! (obj instanceof IDirectDependent) && obj instanceof Collection) {
            useReflection = d_callback.getTestReflection((Collection) obj);
            for (Object o : (Collection<?>) obj) {
                recordDependency |= checkTypeAndAdd(obj, o);
            }
        } else if (! (obj instanceof IDirectDependent) && obj instanceof Map) {
            useReflection = d_callback.getTestReflection((Map) obj);
            Set<Map.Entry> entries = ((Map)obj).entrySet();
            for (Map.Entry entry : entries) {
                recordDependency |= checkTypeAndAdd(obj, entry.getKey());
                recordDependency |= checkTypeAndAdd(obj, entry.getValue());
            }
        }  else if (obj.getClass().isArray()) {
            useReflection = false;
            Class compType = obj.getClass().getComponentType();
            if (! isSkippable(compType)) {
                for (int i = 0, len = Array.getLength(obj); i < len; i++) {
                    recordDependency |= checkTypeAndAdd(obj, Array.get(obj, i));
                }
            }
        }

        if (useReflection) {
            try {
                // Climbs the superclasses until it reaches one whose name starts with "java", so
                // fields of platform classes such as Object or ArrayList are never read.
                for (Class clazz = obj.getClass(); clazz != null && ! clazz.getName().startsWith("java"); clazz = clazz.getSuperclass() ) {
                    for (Field field : d_fieldCache.computeIfAbsent(clazz, d_fieldFunc) ) {
                        // Access is raised only for the read and then restored, so a field's
                        // accessible flag is left as it was found.
                        boolean accessible = field.canAccess(obj);
                        if (! accessible)
                            field.setAccessible(true);
                        Object member = field.get(obj);
                        if (! accessible)
                            field.setAccessible(false);
                        if (member == null)
                            continue;
                        recordDependency |= checkTypeAndAdd(obj, member);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                assert(false);
            }
        }
        // A null marks the object as unimportant, so later visits return false at once and the
        // queries skip it.
        if (! recordDependency)
            d_map.put(obj, null); // signal that not important

        return recordDependency;

    }

    /**
     * Nulls, strings, primitive and boxed values, and callback-skipped classes are never walked;
     * anything else becomes a WEAK child.
     */
    private boolean checkTypeAndAdd(Object parent, Object child) {
        if (isSkippable(child)) {
            return false; // skip
        } else { // not common class (let's assume for now...), recurse
            return add(parent, child, DLink.WEAK);
        }
    }

    private boolean isSkippable(Object o) {
        return o == null || isSkippable(o.getClass());
    }

    /**
     * The fixed set is checked first; only other classes reach the callback, whose answer is
     * cached per class.
     */
    private boolean isSkippable(Class clazz) {
        return s_skipClazzes.contains(clazz) || d_skipClassCache.computeIfAbsent(clazz, d_callback::isSkippable);
    }

    /**
     * It holds both the primitive and the boxed classes: primitive entries match declared field or
     * component types, and boxed entries match runtime values.
     */
    private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(String.class, Boolean.class, boolean.class, Character.class, char.class, Byte.class, byte.class, Short.class, short.class, Integer.class, int.class, Long.class, long.class, Float.class, float.class, Double.class, double.class);

    public <T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
        Set<T> deps = new LinkedIdentityHashSet();
        TypeFilter<Object> filter = new TypeFilter<Object>(dependentType);
        findAllDependents(filter, child, deps);
        return deps;
    }

    public Set<Object> findAllDependents(Predicate<Object> filter, Object child) {
        Set<Object> deps = new LinkedIdentityHashSet();
        findAllDependents(filter, child, deps);
        return deps;
    }

    /**
     * Walks upward from obj, depth first. A parent that passes filter is collected and not
     * expanded; any other parent is queued once, guarded by closed. Example: with links A→B→C and
     * a filter that accepts only A, starting at C queues B, and B's entry then adds A to deps.
     */
    public void findAllDependents(Predicate<Object> filter, Object obj, Set deps) {
        Set<Object> closed = new LinkedIdentityHashSet();
        Deque<Object> open = new ArrayDeque();
        open.addLast(obj);
        closed.add(obj);

        while (! open.isEmpty()) {
            Object child = open.removeLast();

            Set<IParentEntry> parents = d_map.get(child);

            if (parents == null)
                continue; // not important, no recorded parents

            for (IParentEntry parentEntry : parents) {
                Object source = parentEntry.getSource();
                if (filter.test(source))
                    deps.add(source);
                else if (closed.add(source))
                    open.addLast(source);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // get tied objects

    public Set<IDomainObject> getAllDependedOn() {
        Predicate<IDomainObject> filter = new Predicate<IDomainObject>() {
            @Override
            public boolean test(IDomainObject o) {
                Set<?> parents = d_map.get(o);
                return parents != null && !parents.isEmpty();
            }
        };
        return getAllDependedOn(filter);
    }

    /**
     * Like getAllDependedOn, but keeps only objects with at least one DirectEntry parent.
     */
    public Set<IDomainObject> getAllDirectDependedOn() {
        Predicate<IDomainObject> filter = new Predicate<IDomainObject>() {
            @Override
            public boolean test(IDomainObject o) {
                Set<?> parents = d_map.get(o);
                return parents != null && !parents.isEmpty() &&
                       parents.stream().anyMatch(p -> p instanceof DirectEntry);
            }
        };
        return getAllDependedOn(filter);
    }

    public Set<IDomainObject> getAllDependedOn(Predicate<IDomainObject> filter) {
        return theUtil.filter(d_map.keySet(), IDomainObject.class, filter);
    }

    /**
     * Only direct parents are returned, each as a Dependency carrying its link and source. The
     * inverse mapping is passed so theUtil.map can convert back.
     */
    public Set<Dependency> getDependents(Object obj) {
        Set<IParentEntry> deps = d_map.get(obj);
        if (deps == null || deps.isEmpty())
            return Collections.emptySet();

        Function<DirectEntry, Dependency> transformer = new Function<DirectEntry,Dependency>() {
            @Override public Dependency apply(DirectEntry obj) { return new Dependency(obj.link, obj.source); }
        };
        Function<Dependency, DirectEntry> invTransformer = new Function<Dependency, DirectEntry>() {
            @Override   public DirectEntry apply(Dependency obj) { return new DirectEntry(obj.link, obj.source); }
        };
        Set<DirectEntry> directParents = theUtil.filter(deps,DirectEntry.class);
        return theUtil.map(directParents, transformer, invTransformer, Dependency.class);
    }

    public <T> Set<T> getAncestors(Class<T> clazz, Object dependedOn) {
        Set<T> ancestors = new LinkedIdentityHashSet();
        getAncestors(clazz, dependedOn, ancestors::add);
        return ancestors;
    }

    /**
     * Uses a stack, so the walk is depth first. A matching source ends its branch; if it is
     * reached through several entries, it is passed to the consumer each time. Only non-matching
     * sources are tracked in visited.
     */
    public <T> void getAncestors(Class<T> clazz, Object dependedOn, Consumer<? super T> ancestors) {
        Deque<Object> depOnQueue = new ArrayDeque<>();
        Set<Object> visited = new LinkedIdentityHashSet();
        depOnQueue.push(dependedOn);
        visited.add(dependedOn);

        while (! depOnQueue.isEmpty()) {
            Object currDepOn = depOnQueue.pop();
            Set<IParentEntry> parents = d_map.get(currDepOn);

            if (parents == null)
                continue; // no parents so not a dependent

            for (IParentEntry parentEntry : parents) {
                Object source = parentEntry.getSource();

                if (clazz.isInstance(source))
                    ancestors.accept(clazz.cast(source));
                else if (visited.add(source))
                    depOnQueue.push(source);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    // modify dep map

    public void removeMappings(Collection<?> objs) {
        // Only keys are removed; entries in other objects' sets that name these objects as parents
        // remain.
        d_map.keySet().removeAll(objs);
    }

    /**
     * Uses the same type for sources and targets.
     */
    public <T extends IDomainObject<?>> void getObjReferences(Class<T> type, Predicate<? super T> targetTest, BiConsumer<? super T, ? super T> references) {
        getObjReferences(type, type, targetTest, references);
    }

    /**
     * For each depended-on object of targetType that passes targetTest, every nearest ancestor of
     * srcType is reported with it as a pair.
     */
    public <SrcT, TargetT> void getObjReferences(Class<SrcT> srcType, Class<TargetT> targetType, Predicate<? super TargetT> targetTest, BiConsumer<? super SrcT,? super TargetT> references) {
        for (TargetT mobj : theUtil.filter(getAllDependedOn(), targetType, targetTest)) {
            getAncestors(srcType, mobj, parent -> references.accept(parent, mobj));
        }
    }

    /**
     * srcTest is applied after the walk, so an ancestor of srcType that fails it still stops the
     * walk at that point and hides any sources above it.
     */
    public <SrcT, TargetT> Set<SrcT> getSources(Class<SrcT> srcType, Predicate<? super SrcT> srcTest, Class<TargetT> targetType, Predicate<? super TargetT> targetTest) {
        Set<SrcT> result = new LinkedIdentityHashSet();
        getObjReferences(srcType,targetType, targetTest, (src,tgt) -> { if (srcTest.test(src)) result.add(src); });
        return result;
    }

    /**
     * Same walk as getSources, but collects the target of each accepted pair.
     */
    public <SrcT, TargetT> Set<TargetT> getTargets(Class<SrcT> srcType, Predicate<? super SrcT> srcTest, Class<TargetT> targetType, Predicate<? super TargetT> targetTest) {
        Set<TargetT> result = new LinkedIdentityHashSet();
        getObjReferences(srcType,targetType, targetTest, (src,tgt) -> { if (srcTest.test(src)) result.add(tgt); });
        return result;
    }

    /**
     * getChildren supplies extra objects to walk without a parent entry. getTestReflection decides
     * whether a collection or map is also reflected, defaulting to false. isSkippable answers are
     * cached per class by the snapshot.
     */
    public static interface ICallback {
        public abstract Iterable<?> getChildren(Object o);
        default boolean getTestReflection(Collection<?> c) {
            return false;
        }
        default boolean getTestReflection(Map<?,?> m) {
            return false;
        }
        public abstract boolean isSkippable(Class<?> objClass);
    }
}
