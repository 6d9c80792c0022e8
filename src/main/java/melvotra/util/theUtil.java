package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Util;
import melvotra.io.TeciLogging;
import melvotra.units.UnitDouble;

/**
 * Static helpers: surrogate-aware equality, tolerant double comparisons, class-hierarchy lookups,
 * random colors, and array and collection utilities.
 */
public class theUtil {

    public static boolean equal(Object o1, Object o2)
    {
        if(o1 == null)
        { return o2 == null; }
        if(o1 == o2)
        { return true; }
        // Only the first argument's surrogate comparison is consulted. When just one side is an
        // ISurrogate, equal(a, b) and equal(b, a) can therefore give different answers.
        if(o1 instanceof ISurrogate)
        {
            return ((ISurrogate)o1).surrogateEquals(o2);
        }
        return o1.equals(o2);
    }

    /**
     * Cycle-safe equality. A pair already in comparedSet is reported equal, so when an object
     * graph loops back to a pair still under comparison, the recursion stops instead of running
     * forever and the answer is decided by the other members. The set is shared and grows across
     * the whole comparison, so each top-level comparison needs its own fresh set. Only pairs of
     * two ICyclicSurrogate objects are recorded; anything else falls back to plain equal.
     */
    public static boolean equal(Object o1, Object o2, HashSet<UnorderedPair<Object,Object>> comparedSet)
    {
        UnorderedPair<Object,Object> pair = new UnorderedPair<>(o1,o2);
        if(o1 instanceof ICyclicSurrogate && o2 instanceof ICyclicSurrogate)
        {
            // add returns false when the pair is already present. The pair is recorded before
            // cyclicEquals runs so that nested calls can see it.
            if(!comparedSet.add(pair))
            { return true; } //already been there
            return ((ICyclicSurrogate)o1).cyclicEquals(o2, comparedSet);
        }
        return equal(o1, o2);
    }

    /**
     * Order-insensitive comparison through equal(), so it relies on neither hashCode nor
     * contains().
     */
    public static boolean surrogateSetsEqual(Collection<?> set1, Collection<?> set2)
    {
        if(set1 == set2)
        { return true; }
        if(set1.size() != set2.size())
        { return false; }
        for(Object o1 : set1)
        {
            // Each element of set1 only needs some match in set2, and matches are not consumed.
            // With duplicates, [a, a, b] and [a, b, b] compare equal. The cost is O(n^2) equal
            // calls.
            if(set2.stream().noneMatch(o2 -> equal(o1, o2)))
            { return false; }
        }
        return true;
    }

    public static boolean surrogateSetsEqual(Collection<?> set1, Collection<?> set2, HashSet<UnorderedPair<Object, Object>> comparedList)
    {
        if(set1 == set2)
        { return true; }
        if(set1.size() != set2.size())
        { return false; }
        for(Object o1 : set1)
        {
            if(set2.stream().noneMatch(o2 -> equal(o1, o2, comparedList)))
            { return false; }
        }
        return true;
    }

    public static <KeyT, ValT> boolean surrogateMapsEqual(Map<KeyT,ValT> map1, Map<KeyT,ValT> map2, boolean simpleKeyComparison)
    {
        return surrogateMapsEqual(map1, map2, new HashSet<>(), simpleKeyComparison);
    }

    public static <KeyT, ValT> boolean surrogateMapsEqual(Map<KeyT,ValT> map1, Map<KeyT,ValT> map2, HashSet<UnorderedPair<Object, Object>> comparedList, boolean simpleKeyComparison)
    {
        if(map1 == map2)
        { return true; }
        if(map1.size() != map2.size())
        { return false; }

        // With simple keys, lookup uses map2's own key matching through containsKey and get; only
        // the values go through surrogate equality.
        if(simpleKeyComparison)
        {
            for(Map.Entry<KeyT,ValT> entry : map1.entrySet())
            {
                if(!map2.containsKey(entry.getKey()))
                { return false; }
                ValT val1 = entry.getValue();
                ValT val2 = map2.get(entry.getKey());
                if(!equal(val1, val2, comparedList))
                { return false; }
            }
        }
        else
        {
            // Otherwise each key of map1 is searched linearly in map2 with surrogate equality,
            // which is O(n^2). The first key that matches decides: its value must then match, or
            // the whole comparison fails.
            for(Map.Entry<KeyT,ValT> entry : map1.entrySet())
            {
                KeyT key1 = entry.getKey();
                ValT val1 = entry.getValue();
                boolean found = false;
                for(Map.Entry<KeyT,ValT> entry2 : map2.entrySet())
                {
                    KeyT key2 = entry2.getKey();
                    if(equal(key1,key2,comparedList))
                    {
                        ValT val2 = entry2.getValue();
                        if(!equal(val1,val2,comparedList))
                        { return false; }
                        found = true;
                        break;
                    }
                }
                if(!found)
                { return false; }
            }
        }
        return true;
    }

    /** Cyclic surrogate comparison for list */
    public static boolean surrogateListsEqual(Collection<?> l1, Collection<?> l2)
    {
        return surrogateListsEqual(l1, l2, new HashSet<>());
    }

    /** Cyclic surrogate comparison for list */
    public static boolean surrogateListsEqual(Collection<?> l1, Collection<?> l2, HashSet<UnorderedPair<Object,Object>> comparedSet)
    {
        // Order-sensitive, element by element. The size check guarantees it2 never runs out before
        // it1.
        if(l1 == l2)
        { return true;}
        if(l1.size() != l2.size())
        { return false; }

        Iterator<?> it1 = l1.iterator();
        Iterator<?> it2 = l2.iterator();
        while(it1.hasNext())
        {
            Object i1 = it1.next();
            Object i2 = it2.next();
            if(!equal(i1,i2,comparedSet))
            { return false; }
        }

        return true;
    }


    /**
     * null hashes to 0.
     */
    public static int hashCode(Object o)
    {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Same bit fold as Double.hashCode, so it agrees with hashing a boxed Double. 0.0 and -0.0
     * hash differently, and all NaNs hash alike because doubleToLongBits collapses them.
     */
    public static int hashCode(double d)
    {
        long v =  Double.doubleToLongBits(d);
        return (int) (v ^ (v >>> 32));
    }

    /**
     * Agrees with Boolean.hashCode for the same value.
     */
    public static int hashCode(boolean b)
    {
        return b ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
    }

    public static <T> Collection<T> cast(Collection<?> orig, Collection<T> result, Class<T> resultType)
    {
        // Elements are cast and added one at a time, and a null passes the cast. The first element
        // of the wrong type throws ClassCastException after the earlier ones were already added to
        // result.
        for(Object o : orig)
        { result.add(resultType.cast(o)); }
        return result;
    }

    /**
     * Projects onto the plane through the origin by removing the normal component: p - n(n·p).
     * This is a true projection only when planeNormal has unit length. Example: n = (0,0,1), p =
     * (1,2,3) gives (1,2,0).
     */
    public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point)
    {
        Vector3d projPoint = new Vector3d(point);
        // Signed distance of point from the plane, positive on the side the normal points to,
        // given a unit normal.
        double dist = planeNormal.dot(projPoint);
        Vector3d moveVec = new Vector3d(planeNormal);
        moveVec.scale(-dist);
        projPoint.add(moveVec);
        return projPoint;
    }

    //How to write a robust angle measurement that returns [-pi, pi]
    //pseudo code:
        //given 2 v1 tangent to v2
        //Solution:
        //tangent_vec = vec3d cross product of v1,v2
        //dot prod test1 = tangent_vec . axis
        //if(dot prod test1 >= 0) -- that is, dir vector is 'close to parallel' with dir axis
        //  angle bet = angle between v1 and v2
        //else
        //  angle bet = -(angle between v1 and v2); //this should give the negative angle back
    public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec)
    {
        // ref.angle(vec) is unsigned, in [0, pi]; the sign comes from which way ref x vec points
        // relative to axis. Example: ref = x and vec = y give +pi/2 for axis = z and -pi/2 for
        // axis = -z.
        double angle = ref.angle(vec);
        Vector3d cross = new Vector3d();
        cross.cross(ref, vec);
        double dot = cross.dot(axis);
        // Parallel or anti-parallel vectors give a zero cross product and a dot of 0. They fall
        // into this branch and come back positive (0 or pi).
        if(dot >= 0d)
        { return angle; }
        return -angle;
    }

    /**
     * Maps the signed result onto [0, 2pi): -pi/2 becomes 3pi/2, and pi stays pi.
     */
    public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2)
    {
        double anglePIPI = angleBetweenNPIToPPI(axis, v1, v2);
        if(anglePIPI >= 0)
        { return anglePIPI; }
        else
        { return (2d*Math.PI) + anglePIPI; }
    }

    /**
     * @param angle - given angle of arbitrary value
     * @param nearestInc - increment of the angle
     * @param u - target units
     * @return the angle, rounded to nearest angle increment
     */
    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit u)
    {
        // Rounds to the nearest multiple of nearestInc and folds away whole turns while keeping
        // the sign; numRevs is the number of increments per turn. Example with 90 degree steps:
        // numRevs = 4. 370 degrees gives round(4.11) = 4 and 4 % 4 = 0, so 0. -100 degrees gives
        // round(1.11) = 1, negated to -1, so -90. Results therefore lie strictly between minus and
        // plus one full turn.
        double angleRad = angle.getValue(SI.RADIAN);
        double nearestIncRad = nearestInc.getValue(SI.RADIAN);

        // round to nearest angle increment within [0,2PI]
        long numRevs = Math.round((2d*Math.PI)/nearestIncRad);
        long mult = Math.round(Math.abs(angleRad)/nearestIncRad) % numRevs;
        if(angleRad < 0d)
        { mult = -mult; }
        // The multiplier is applied to nearestInc's own stored value, so the result is first in
        // nearestInc's unit and only then converted to u. The angle's unit matters only for the
        // radian comparison above.
        double nativeValue = nearestInc.getValueNoUnit() * mult;

        // convert to the target units
        double convertedValue = UnitDouble.convert(nativeValue, nearestInc.getUnit(), u);
        return new UnitDouble(convertedValue, u);
    }

    /** Converts a homogeneous Point4d to a Point3d by dividing x, y and z by w */
    public static Point3d p4dTo3d(Point4d p)
    {
        // w = 0 yields infinite or NaN coordinates rather than an exception.
        double invw = 1.0/p.w;
        return new Point3d(p.x*invw,p.y*invw,p.z*invw);
    }

    // static helpers that tolerate null objects
    public static void acquire(Disposable obj) {
        if(obj != null)
        { obj.acquire(); }
    }

    /**
     * A null array and null slots are skipped; every other element is acquired in index order.
     */
    public static void acquire(Disposable[] objs)
    {
        if(objs != null)
        {
            for(int m = 0; m < objs.length; m++)
            {
                if(objs[m] != null)
                { objs[m].acquire(); }
            }
        }
    }

    public static <T> void acquire(Collection<T> objs)
    {
        if(objs != null)
        {
            // T is erased, so this call binds to acquire(Object). Non-Disposable elements and null
            // elements are skipped rather than failing.
            for(T obj : objs)
            { acquire(obj); }
        }
    }

    /**
     * null fails instanceof, so a null argument is ignored here, as in the other overloads.
     */
    public static void acquire(Object obj) {
        if(obj instanceof Disposable)
        { ((Disposable)obj).acquire(); }
    }

    public static void acquire(Object[] objs)
    {
        if(objs != null)
        {
            for(int m = 0; m < objs.length; m++)
            {
                if(objs[m] instanceof Disposable)
                { ((Disposable)objs[m]).acquire(); }
            }
        }
    }

    /** Calls release on the specified object if it is not null */
    public static void release(Disposable obj)
    {
        if(obj != null)
        { obj.release(); }
    }

    public static void release(Disposable[] objs)
    {
        if(objs != null)
        {
            for(int m = 0; m < objs.length; m++)
            {
                if(objs[m] != null)
                { objs[m].release(); }
            }
        }
    }

    public static <T> void release(Collection<T> objs)
    {
        if(objs != null)
        {
            // T is erased, so this binds to release(Object). Non-Disposable and null elements are
            // skipped.
            for(T obj : objs)
            { release(obj); }
        }
    }

    /** Calls release on the specified object if it is disposable (implements the Disposable interface) */
    public static void release(Object obj)
    {
        if(obj instanceof Disposable)
        { ((Disposable)obj).release();}
    }

    public static void release(Object[] objs)
    {
        if(objs != null)
        {
            for(int m = 0; m < objs.length; m++)
            {
                if(objs[m] instanceof Disposable)
                { ((Disposable)objs[m]).release(); }
            }
        }
    }

    public static String getFileExtension(File f)
    {
        String name = f.getName();
        int extix = name.lastIndexOf(".");
        // Returns the text after the last dot, or "" when there is no dot or the dot is last.
        // Examples: "a.tar.gz" gives "gz", "notes." gives "", and ".profile" gives "profile".
        if(extix >= 0 && extix < name.length()-1)
        { return name.substring(extix+1); }
        else
        { return ""; }
    }

    /**
     * Returns a negative, zero or positive value as d1 sorts before, equal to or after d2.
     */
    public static interface DoubleComparator
    {
        public int compare(double d1, double d2);
    }

    /**
     * The array must be sorted in the order comp defines. Returns the index of some matching
     * element (not necessarily the first among duplicates), or -(insertion point) - 1 when absent.
     * An empty array gives -1.
     */
    public static int binarySearch(double[] a, double key, DoubleComparator comp)
    { return binarySearch(a, key, 0, a.length - 1, comp); }

    private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
    {
        while(low <= high)
        {
            int mid = (low + high) >> 1;
            double midVal = a[mid];

            int cmp = comp.compare(midVal,key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found.
        }
        // low is the insertion point. The +1 keeps a miss at index 0 negative: inserting before
        // everything returns -1.
        return -(low + 1); // key not found.
    }

    public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp)
    { return binarySearch(list, key, 0, list.size()-1, comp); }

    /**
     * low and high are both inclusive, so pass list.size()-1 as high to search the whole list.
     */
    public static <T> int binarySearch(List<? extends T> list, T key, int low, int high, Comparator<? super T> comp)
    {
        while(low <= high)
        {
            int mid = (low + high) >> 1;
            T midVal = list.get(mid);

            int cmp = comp.compare(midVal,key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found.
        }
        return -(low + 1); // key not found.
    }

    /**
     * null yields an empty array. Each Number is truncated by intValue, so 2.9 becomes 2. A null
     * element throws NullPointerException.
     */
    public static <T extends Number> int[] toIntArray(Collection<T> coll)
    {
        if(coll == null)
        { return new int[0]; }
        int[] values = new int[coll.size()];
        int index = 0;
        for(T val : coll)
        { values[index++] = val.intValue(); }
        return values;
    }

    /** Converts an array of ints to an array of Integers */
    public static Integer[] toIntArray(int... vals) {
        Integer[] arr = new Integer[vals.length];
        for(int m = 0; m < vals.length; m++) {
            arr[m] = vals[m];
        }
        return arr;
    }

    public static <T extends Number> double[] toDoubleArray(Collection<T> coll)
    {
        if(coll == null)
        { return new double[0]; }

        double[] values = new double[coll.size()];
        int ix = 0;
        for(T val : coll)
        { values[ix++] = val.doubleValue(); }
        return values;
    }

    public static <T extends Number> double[] toDoubleArray(Double[] vals)
    {
        return toDoubleArray(Arrays.asList(vals));
    }

    public static <T> T[] toArray(Collection<T> coll)
    {
        // An empty collection fails the assert when assertions are enabled, and returns null
        // otherwise. The array type is the runtime class of the first element, so a later element
        // of a sibling type throws ArrayStoreException.
        assert(!coll.isEmpty());
        if(coll.isEmpty())
        { return null; }

        //This might be dangerous for classes that are descended from different interface/classes, but also more flexible...
        //Because of type-erasure, there isn't a way to figure out at compile time which methods the elements might have anyway...
        return toArray(coll, (Class<T>)coll.iterator().next().getClass());
    }

    public static <T> T[] toArray(Collection<? extends T> coll, Class<T> type)
    {
        assert(type != null);
        if(coll == null)
        { return (T[])Array.newInstance(type, 0); }

        // The array is sized exactly, so toArray fills and returns it rather than allocating
        // another.
        T[] array = (T[])Array.newInstance(type, coll.size());

        return coll.toArray(array);
    }

    /** "Deep" copies an object using serialization. Really inefficient.
     * Use only if there is no suitable copy constructor/clone.
     */
    public static <T> T serialCopy(T obj) throws IOException {
        // Every object reachable from obj must be Serializable; otherwise
        // NotSerializableException, an IOException, propagates. Transient fields come back with
        // default values in the copy.
        try
        {
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bufferStream);
            os.writeObject(obj);
            os.close();
            byte[] data = bufferStream.toByteArray();

            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(inputStream);
            return (T)is.readObject();
        }
        catch(ClassNotFoundException e) {
            assert(false); //this shouldn't happen
            throw new IOException(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the smallest delta that can be added to the given double where the calculation will result
     * in a number different than the given value.
     * @param val - the value of the original number
     * @return
     */
    public static double doubleResolution(double val)
    {
        // Adds one unit in the last place by incrementing the raw bits. 1.0 gives 2^-52, about
        // 2.22e-16, and 0.0 gives the smallest subnormal, about 4.9e-324. For negative values the
        // next bit pattern lies further from zero, so the result is negative: -1.0 gives about
        // -2.22e-16.
        long lval = Double.doubleToLongBits(val);
        lval += 1;
        return Double.longBitsToDouble(lval)-val;
    }

    /**
     * Returns the smallest delta that can be added to the given float where the calculation will result
     * in a number different than the given value.
     * @param val - the value of the original number
     * @return
     */
    public static float floatResolution(float val)
    {
        // Float counterpart of doubleResolution: 1.0f gives 2^-23, about 1.19e-7.
        int ival = Float.floatToIntBits(val);
        ival++;
        return Float.intBitsToFloat(ival)-val;
    }

    /**
     * Generates a random list of integers in a range
     * @param min - the minimum number in the list (inclusive)
     * @param max - the maximum number in the list (inclusive)
     * @return The randomized list of integers (unsorted)
     */
    public static int[] randomList(int min, int max)
    {
        return randomList(min, max, new Random());
    }

    /**
     * Generates a random list of integers in a range
     * @param min - the minimum number in the list (inclusive)
     * @param max - the maximum number in the list (inclusive)
     * @return The randomized list of integers (unsorted)
     */
    public static int[] randomList(int min, int max, Random rand)
    {
        // Produces every integer of [min, max] exactly once, in shuffled order. min == max gives a
        // single element, and max == min - 1 gives an empty array.
        List<Integer> ints = new ArrayList<>(max-min+1);
        for(int m = min; m <= max; m++)
        { ints.add(m); }

        Collections.shuffle(ints, rand);
        return toIntArray(ints);
    }


    /**
     * Returns a new list populated with the given collection in randomized order. If coll is already a list object,
     * then a new list will be created anyway. To reshuffle an existing list, use Collections.shuffle
     * @param coll - the unique object list to randomize
     * @param <T> - the return type of the randomize function
     * @return a shuffled list of data
     */
    public static <T> List<T> randomize(Collection<? extends T> coll) {
        return randomize(coll, new Random());
    }

    /**
     * Returns a new list populated with the given collection in randomized order. If coll is already a list object,
     * then a new list will be created anyway. To reshuffle an existing list, use Collections.shuffle
     * @param coll - the unique object list to randomize
     * @param rand - the random number generator
     * @param <T> - the return type of the randomize function
     * @return a shuffled list of data
     */
    public static <T> List<T> randomize(Collection<? extends T> coll, Random rand) {
        List<T> list = new ArrayList<>(coll);
        Collections.shuffle(list, rand);
        return list;
    }

    /**
     * Returns a new collection populated with the given list in the specified order
     * @see TreeSet for details on ordering.<br>
     * Note: will require a sort at construction time - performance of this operation will be based on the
     *       performance of the underlying sorting algorithm. For list and arrays, sorting cost would be
     *       O(n log n) in average and worst case).
     * @param comparator - for sorting the collection
     * @param objs - the objects that will be inserted into the tree
     * @return The sorted collection.
     */
    public static <T> Collection<T> sort(Comparator<T> comparator, T... objs) {
        return sort(comparator, Arrays.asList(objs));
    }

    /**
     * Returns a new collection populated with the given collection in the specified order
     * @see TreeSet for details on ordering.
     * Note: will require a sort at construction time - performance of this operation will be based on the
     *       performance of the underlying sorting algorithm. For list and arrays, sorting cost would be
     *       O(n log n) in average and worst case).
     * @param comparator - for sorting the collection
     * @param objs - the objects that will be inserted into the tree
     * @return The sorted collection.
     */
    public static <T> Collection<T> sort(Comparator<T> comparator, Collection<? extends T> objs) {
        // TreeSet keeps one element per comparator-equal group, so duplicates collapse. Sorting 3,
        // 1, 3 with Integer::compare returns [1, 3]. The result is a new set, separate from objs.
        SortedSet<T> set = new TreeSet<>(comparator);
        set.addAll(objs);
        return set;
    }

    /**
     * Depth-first lookup. It checks the exact class, then the whole superclass chain up to Object,
     * then interfaces, starting with the most distant superclass's and ending with type's own. A
     * registered null value counts as absent. Recursion ends at null, which getSuperclass returns
     * for Object, interfaces and primitives.
     */
    public static <T> T findObjectForClass(Map<Class,T> map, Class type) {
        if(type == null) {
            return null;
        }
        T obj = map.get(type);
        if(obj != null) {
            return obj;
        }

        //check super classes
        obj = findObjectForClass(map, type.getSuperclass());
        if(obj != null) {
            return obj;
        }

        //check interfaces
        for(Class ifaceClass : type.getInterfaces())
        {
            obj = findObjectForClass(map, ifaceClass);
            if(obj != null)
            { return obj; }
        }
        return null;
    }

    /**
     Find all objects registered for the given class
     @param map - a mapping of registered class-to-objects
     @param type - the type of class topology to iterate over
     @param objs - the consumer of the specified object types.
     @param <T> - type of mapped objects
     */
    public static <T> void findObjectsForClass(Map<Class<?>, T> map, Class<?> type, Consumer<? super T> objs) {
        // Collects every value whose key is type itself or one of its supertypes, in the map's
        // iteration order. Unlike findObjectForClass, it does not stop at the first match.
        for(Map.Entry<Class<?>, T> entry : map.entrySet()) {
            if(entry.getKey().isAssignableFrom(type)) {
                objs.accept(entry.getValue());
            }
        }
    }


    /**
     * Find the object associated with the given array type. If there is no object associated with
     * the specified array type, then the arrays of the super-class and interfaces of the component-type
     * (with the same number of dimensions) are searched.
     *
     * <p> For example:<br>
     * If the type given is 'String[]', and the map contains a registration for 'String[]' then the registration will
     * be returned. If not, then registrations for e.g. 'Object[]' or 'CharSequence[]' are searched. If none is found,
     * null will be returned.
     * </p>
     * @param preferSuperClasses - when finding the best match, prefers super-classes over interfaces if true.
     * @param map - map with registered data
     * @param type - the array type to find
     * @param <T> - the type of data to return
     * @return Either the registered object associated with this type or the closest super-type array object or null if none was found
     */
    public static <T> T findObjectForArrayClass(boolean preferSuperClasses, Map<Class,T> map, Class type) {
        // null ends the search. Searches built on a primitive or Object component root reach it,
        // because those have no superclass.
        if(type == null) {
            return null;
        }

        //check if the given class is registered
        T obj = map.get(type);
        if(obj != null) {
            return obj;
        }

        //extract the root for the hierarchy+number of dimensions
        Pair<Class, Integer> root = getComponentRoot(type);

        // Example for String[][]: the root is String with 2 dimensions. With preferSuperClasses,
        // Object[][] is tried before interface arrays such as CharSequence[][]. Each candidate
        // recurses with the same preference, so the whole hierarchy is walked. A non-array type
        // has 0 dimensions and is searched like a plain class.
        if(preferSuperClasses)
        {
            T result = searchSuperArray(preferSuperClasses, map, root.v1, root.v2);
            if(result != null)
            { return result; }
            return searchInterfacesArray(preferSuperClasses, map, root.v1, root.v2);
        }
        else
        {
            T result = searchInterfacesArray(preferSuperClasses, map, root.v1, root.v2);
            if(result != null)
            { return result; }
            return searchSuperArray(preferSuperClasses, map, root.v1, root.v2);
        }
    }

    private static <T> T searchSuperArray(boolean preferSuperClasses, Map<Class, T> map, Class compRoot, int numDimensions)
    {
        //try checking for super-classes
        Class superClass = getArrayClass(compRoot.getSuperclass(), numDimensions);
        return findObjectForArrayClass(preferSuperClasses, map, superClass);
    }

    /**
     * Interfaces are tried in getInterfaces() order, and the first hit wins.
     */
    private static <T> T searchInterfacesArray(boolean preferSuperClasses, Map<Class, T> map, Class compRoot, int numDimensions)
    {
        //try checking for interfaces
        for(Class ifaceClass : compRoot.getInterfaces())
        {
            ifaceClass = getArrayClass(ifaceClass, numDimensions);
            T obj = findObjectForArrayClass(preferSuperClasses, map, ifaceClass);
            if(obj != null)
            { return obj; }
        }
        return null;
    }

    /**
     * Gets the array class who's component-type is the super class of the provided array class
     * @param arrayClazz - the original class, which should be an array type
     * @return The new array class with a level-of-inheritence super-type
     */
    public static Class getSuperArrayClass(Class arrayClazz)
    {
        // Strips all array levels, takes the superclass of the component, then rebuilds the same
        // depth, so String[][] gives Object[][]. A non-array class gives its plain superclass.
        // Object[] and primitive arrays such as int[] give null, because the component has no
        // superclass.
        int numLevels = 0;
        while(arrayClazz.isArray())
        {
            numLevels++;
            arrayClazz = arrayClazz.getComponentType();
        }

        Class result = arrayClazz.getSuperclass();
        for(int m = 0; m < numLevels; m++)
        { result = getArrayClass(result); }
        return result;
    }

    /**
     * Use this method for obtaining the component root when you must determine both the root and the number of dimensions.
     * If you only need to process the root and don't need to extract the number of dimensions, use
     * {@link #processComponentRoot(Class, BiConsumer)} instead.
     * @param clazz
     * @return
     */
    public static Pair<Class, Integer> getComponentRoot(Class clazz)
    {
        // int[][] gives (int, 2); a non-array class gives (clazz, 0).
        int numLevels = 0;
        while(clazz.isArray())
        {
            numLevels++;
            clazz = clazz.getComponentType();
        }
        return new Pair<>(clazz, numLevels);
    }

    /**
     * Function that processes a class given the processor. If the specified type is an array, this will
     * extract the top-most component type.
     * @param type - the type to process for
     * @param processor - the processor that will accept the [component,numDims] arguments
     */
    public static void processComponentRoot(Class type, BiConsumer<Class, Integer> processor) {
        int numLevels = 0;
        while(type.isArray())
        {
            numLevels++;
            type = type.getComponentType();
        }
        processor.accept(type, numLevels);
    }

    public static Class getArrayClass(Class clazz, int numDimensions)
    {
        for(int m = 0; m < numDimensions; m++)
        { clazz = getArrayClass(clazz); }
        return clazz;
    }

    public static <T> Class<? extends T[]> getArrayClass(Class<T> clazz)
    {
        if(clazz == null)
        {
            return null;
        }
        // Builds a zero-length array just to read its class. null is passed through, so walks past
        // the top of a hierarchy return null.
        return (Class<? extends T[]>)Array.newInstance(clazz, 0).getClass();
    }

    /**
     Finds all classes that are const and assignable to the given type.<br>
       e.g. 'Number' is given, and this map contains 'Integer', then any object in the
       given map associated with 'integer' will return an object. If the map contains
       entries for more specific fixed types, then ALL matches will be returned.<br>
     @param map - map of classes-to-objects
     @param type - the type array type to search for
     @param objs - the collection to add matching objects to
     @param <T> - the type of objects being returned by the ClassMapSearch
     @return The collection of objects in the map that meet the lower-bound of the given class.
     */
    public static <T> Collection<T>  findObjectsForLowerClass(Map<Class,T> map, Class type, Collection<T> objs) {
        for(Map.Entry<Class,T> entry : map.entrySet()) {
            // Opposite direction to findObjectsForClass: collects the values whose key is type or
            // a subtype of it.
            if(type.isAssignableFrom(entry.getKey())) {
                objs.add(entry.getValue());
            }
        }
        return objs;
    }

    public static <T> T[] append(Class<T> clazz, T[] arr1, T... arr2)
    {
        // Always allocates a new array with component clazz. An element not assignable to clazz
        // throws ArrayStoreException.
        T[] arr = (T[])Array.newInstance(clazz, arr1.length + arr2.length);
        int m = 0;
        for(; m < arr1.length; m++)
            arr[m] = arr1[m];
        for(; m < arr.length; m++)
            arr[m] = arr2[m-arr1.length];
        return arr;
    }

    public static int[] append(int[] arr1, int... arr2) {
        // When one side is empty, the other array itself is returned rather than a copy, so later
        // writes to the result also change that input.
        if(arr2.length == 0) {
            return arr1;
        }
        if(arr1.length == 0) {
            return arr2;
        }
        int[] arr = new int[arr1.length + arr2.length];
        int m = 0;
        for(; m < arr1.length; m++)
            arr[m] = arr1[m];
        for(; m < arr.length; m++)
            arr[m] = arr2[m-arr1.length];
        return arr;
    }

    /**
     * Default channel ranges for newRandomColor(): red and green in [0.4, 0.6), blue in [0.5,
     * 0.8).
     */
    private static final float[] R = {0.4f,0.6f};
    private static final float[] G = {0.4f,0.6f};
    private static final float[] B = {0.5f,0.8f};
    /**
     * Shared unseeded generator used by every color helper that takes no Random, so those results
     * are not reproducible.
     */
    private static final Random DEF_RAND = new Random();
    public static Color newRandomColor()
    {
        return newRandomColor(DEF_RAND, R[0],R[1],G[0],G[1],B[0],B[1]);
    }

    /**
     * Create new random color
     * @param minRed - in [0,1]
     * @param maxRed - in [0,1]
     * @param minGreen - in [0,1]
     * @param maxGreen - in [0,1]
     * @param minBlue - in [0,1]
     * @param maxBlue - in [0,1]
     * @return A new color in the given ranges
     */
    public static Color newRandomColor(float minRed, float maxRed, float minGreen, float maxGreen, float minBlue, float maxBlue)
    {
        return newRandomColor(DEF_RAND, minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue);
    }

    /**
     * Create new random color
     * @param rand - random number generator
     * @param minRed - in [0,1]
     * @param maxRed - in [0,1]
     * @param minGreen - in [0,1]
     * @param maxGreen - in [0,1]
     * @param minBlue - in [0,1]
     * @param maxBlue - in [0,1]
     * @return A new color in the given ranges
     */
    public static Color newRandomColor(Random rand, float minRed, float maxRed, float minGreen, float maxGreen, float minBlue, float maxBlue)
    {
        // Each component is drawn from [min, max). Color's float constructor throws
        // IllegalArgumentException for a value outside [0, 1], so the bounds must stay within that
        // range.
        return new Color(randomFloat(rand, minRed, maxRed), randomFloat(rand, minGreen, maxGreen), randomFloat(rand, minBlue, maxBlue));
    }
    /** Creates a random light color */
    public static Color newRandomLightColor()
    {
        //pick a color in the red,green,or blue range, depending on which probability corresponds
        float specialVal = .75f+randomFloat(DEF_RAND, 0f,.2f);
        // One channel is pinned to specialVal in [0.75, 0.95), and the other two are drawn from
        // [0.6, 1). The thresholds .34 and .66 give red and blue about 34% each and green about
        // 32%.
        float type = randomFloat(DEF_RAND, 0f,1f);
        float otherMin = 0.6f;
        float otherMax = 1f;
        if(type < .34) { //change to red
            return newRandomColor(specialVal,specialVal,otherMin,otherMax,otherMin,otherMax);
        }
        else if(type < .66) { //change to green
            return newRandomColor(otherMin,otherMax,specialVal,specialVal,otherMin,otherMax);
        }
        else { //change to blue
            return newRandomColor(otherMin,otherMax,otherMin,otherMax,specialVal,specialVal);
        }
    }

    /** Creates a random desaturated color */
    public static Color newRandomDesatColor()
    {
        // Components stay within [0.38, 0.72] and at most 0.04 apart. The result is a near grey
        // that always stays inside Color's [0, 1] range.
        float value = randomFloat(DEF_RAND, .4f, .7f);
        float r1 = randomFloat(DEF_RAND, -.02f,.02f);
        float r2 = randomFloat(DEF_RAND, -.02f,.02f);
        float r3 = randomFloat(DEF_RAND, -.02f,.02f);
        return new Color(value+r1,value+r2,value+r3);
    }

    /** Creates a random highly saturated color */
    public static Color newRandomSatColor()
    {
        // Hue values in [0, 1) cover the full circle. Saturation and brightness of at least 0.7
        // keep the color vivid.
        float hue = randomFloat(DEF_RAND, 0f, 1f);
        float saturation = randomFloat(DEF_RAND, 0.7f, 1f);
        float brightness = randomFloat(DEF_RAND, 0.7f, 1f);
        return Color.getHSBColor(hue,saturation,brightness);
    }

    /**
     * Creates a new color with a random deviation from the given color where the amount of deviation is specified by
     * the 'amount' parameter. This function can be used to randomly vary the colors of a particular scheme, and the
     * level of variation is controlled by the 'amount' parameter. Each component is clamped to [0,1].
     *
     * @param baseColor - the base color that will be the center of the variation
     * @param amount - the max amount that each RGB component will be varied by
     * @param seed - the random seed
     * @return the new color with independent R,G,B offsets
     */
    public static Color generateRandomOffsetColor(Color baseColor, float amount, long seed)
    {
        // Seeded per call, so the same base color, amount and seed always give the same result.
        Random r = new Random(seed);
        //compute and spectral shift rgb offsets
        float[] comps = new float[4];
        baseColor.getComponents(comps);
        // Each offset is drawn from [-amount/2, amount/2), so a component moves by at most half of
        // amount in either direction.
        float half = amount*0.5f;
        for(int m = 0; m < 3; m++)
        {
            float c = comps[m] + randomFloat(r, -half, half);
            comps[m] = Util.clampT(c, 0f, 1f); //we have to clamp here because the color object won't clamp for us!
        }
        // comps[3] is the base color's alpha and is carried over unchanged.
        return new Color(comps[0], comps[1], comps[2], comps[3]);
    }

    /**
     * Uniform in [min, max); with min == max it returns min.
     */
    private static float randomFloat(Random rand, float min, float max) {
        float dx = max-min;
        return (rand.nextFloat()*dx)+min;
    }

    /**
     * Tolerant comparisons: le means v1 <= v2 + tol and lt means v1 < v2 - tol. For non-NaN
     * inputs, lt is the exact negation of ge, and gt of le. With tol = 0.1, le(1.05, 1.0) is true
     * and lt(1.0, 1.05) is false. Any NaN makes every one of them false.
     */
    public static boolean le(double v1, double v2, double tol) {
        return (v1-v2) <= tol;
    }
    public static boolean le0(double v, double tol) {
        return v <= tol;
    }

    public static boolean ge(double v1, double v2, double tol) {
        return (v1-v2) >= -tol;
    }
    public static boolean ge0(double v, double tol) {
        return v >= -tol;
    }

    public static boolean lt(double v1, double v2, double tol) {
        return (v1-v2) < -tol;
    }
    public static boolean lt0(double v, double tol) {
        return v < -tol;
    }

    public static boolean gt(double v1, double v2, double tol) {
        return (v1-v2) > tol;
    }
    public static boolean gt0(double v, double tol) {
        return v > tol;
    }

    /**
     * eq and eq0 accept a difference exactly equal to tol.
     */
    public static boolean eq(double v1, double v2, double tol) {
        return Math.abs(v1-v2) <= tol;
    }
    public static boolean eq0(double v, double tol) {
        return Math.abs(v) <= tol;
    }

    /**
     * The tolerance scales with the larger magnitude: releq(100, 101, 0.01) allows 1.01 and is
     * true. Near zero it shrinks too, so 0 and 1e-300 are never equal for tol < 1, while 0 and 0
     * always are.
     */
    public static boolean releq(double v1, double v2, double tol) {
        double reltol = Math.max(Math.abs(v1), Math.abs(v2))*tol;
        return Math.abs(v1-v2) <= reltol;
    }

    /** Compares two doubles up to epsilon. -1: d1 less than d2 and not equal, 0: d1 equal to d2 (within epsilon), 1: d1 greater than d2 and not equal. */
    public static int compare(double d1, double d2, double epsilon)
    {
        // Any NaN makes both the first test and d1 > d2 false, so a NaN argument yields -1.
        if(Math.abs(d1-d2) <= epsilon)
        { return 0; }
        else if(d1 > d2)
        { return 1; }
        return -1;
    }

    /**
     * Calls equals on each list element, so a null entry reached before a match throws
     * NullPointerException. A null obj alone just yields false.
     */
    public static <T> boolean containsEquiv(T obj, T... list) {
        for(T listObj : list) {
            if(listObj.equals(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identity comparison (==), not equals, so a null obj matches a null entry.
     */
    public static <T> boolean contains(T obj, T... list) {
        for(T listObj : list) {
            if(listObj == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts color where r,g.b components are 0 to 1 to 0 to 255.
     * @param ccf - the float component of the color
     * @return the byte component of the color in range [0,255]
     */
    public static byte toCCb(float ccf)
    {
        // The narrowing cast truncates and wraps. 1.0f gives 255, stored as (byte)-1, and 0.5f
        // gives 127 (127.5 truncated). Inputs above 1 wrap instead of saturating, so 1.2f gives
        // 50. Read the byte back as unsigned, as toCCf does.
        return (byte)(ccf*255f);
    }

    /**
     * Converts color where the components are [0,255] to [0,1]
     * @param ccb
     * @return
     */
    public static float toCCf(byte ccb)
    {
        // Masking with 0xff reads the byte as 0..255, so (byte)-1 becomes 255 and maps to 1.0f.
        int comp = 0xff & ccb; //convert to ushort
        return ((float)comp)/255f;
    }

    /**
     * Returns a random seed from the seed range of -2^63 to 2^63.
     * @param rand
     * @return a random long
     */
    public static long randomSeed(Random rand)
    {
        //get double between [-2^63,2^63)
        double dseed = -9223372036854775808.0 + rand.nextDouble() * 18446744073709551616.0;
        // nextDouble is in [0, 1), so dseed lies in [-2^63, 2^63), and the cast truncates toward
        // zero.
        return (long)dseed;
    }

    public static List<Integer> toList(int[] objs) {
        if(objs == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(objs).boxed().collect(Collectors.toList());
    }

    public static List<Double> toList(double[] objs) {
        if(objs == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(objs).boxed().collect(Collectors.toList());
    }

    /** Converts an iterable to a list */
    public static <T> List<? extends T> toList(Iterable<? extends T> objs) {
        // A List argument is returned as is, not copied, so changes to the result show up in objs.
        // Any other iterable is copied into a new ArrayList.
        if(objs instanceof List) {
            return (List<T>)objs;
        }
        return (List<T>) toCollection(new ArrayList<>(), objs);
    }

    /** Converts an iterable to a set */
    public static <T> Set<? extends T> toSet(Iterable<? extends T> objs) {
        // A Set argument is returned as is. Other iterables go into a new HashSet, which drops
        // duplicates and loses order.
        if(objs instanceof Set) {
            return (Set<T>)objs;
        }
        return (Set) toCollection(new HashSet(), objs);
    }

    /** Converts an iterable to a collection */
    public static <T> Collection<? extends T> toCollection(Iterable<? extends T> objs) {
        // A Collection argument is returned as is; other iterables are copied into a new
        // ArrayList.
        if(objs instanceof Collection) {
            return (Collection<T>)objs;
        }
        return (Collection<T>) toCollection(new ArrayList<>(), objs);
    }

    private static <T> Collection<? extends T> toCollection(Collection<T> coll, Iterable<? extends T> objs) {
        for(T obj : objs)
        { coll.add(obj); }
        return coll;
    }

    /**
     * Linearly interpolates between two double values given the parameter.
     * Equivalent to (1-t)*v1 + t*v2
     * @param v1 - initial value
     * @param v2 - destination value
     * @param t - interp parameter (0 => v1, 1 => v2)
     * @return interpolated double value
     */
    public static double lerp(double v1, double v2, double t)
    {
        // Exact at t = 0, and t outside [0, 1] extrapolates: lerp(2, 6, 0.25) = 3 and lerp(2, 6,
        // 1.5) = 8.
        return ((v2-v1)*t)+v1;
    }

    /**
     * Sometimes it is desirable to assign a data field of an object generically, and Java 'final' keyword restricts this to some degree.
     * This method will use reflection to find and non-accessible field in the given class.
     * It is assumed at most one field with the given name is in the class. If the field cannot be assigned to, a SecurityException is thrown.
     * @param obj - the object that has the final field
     * @param strField - the name of the field to assign
     * @param val - the object that will be assigned
     * @throws SecurityException - if final cannot be accessed or if security prereqs are not met
     * @throws NoSuchFieldException - if field could not be found
     * @throws IllegalArgumentException - if the field was not derived from this class type
     * @throws IllegalAccessException - if the field was not final capable of being assigned (expect major headaches if you ignore this)
     */
    @Deprecated
    public static void assignFinalField(Object obj, String strField, Object val) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        assignFinalField(obj, (Class) obj.getClass(), strField, val);
    }

    /**
     * Sometimes it is desirable to assign a data field of an object generically, and Java 'final' keyword restricts this to some degree.
     * This method will use reflection to find and non-accessible field in the given class.
     * It is assumed at most one field with the given name is in the class. If the field cannot be assigned to, a SecurityException is thrown.
     * @param obj - the object that has the final field
     * @param clazz - the class of the object or a super class that declares the field
     * @param strField - the name of the field to assign
     * @param val - the object that will be assigned
     * @throws SecurityException - if final cannot be accessed or if security prereqs are not met
     * @throws NoSuchFieldException - if field could not be found
     * @throws IllegalArgumentException - if the field was not derived from this class type
     * @throws IllegalAccessException - if the field was not final capable of being assigned (expect major headaches if you ignore this)
     */
    public static <T> void assignFinalField(T obj, Class<? super T> clazz, String strField, Object val) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // getDeclaredField looks only at fields declared by clazz itself, not inherited ones. Pass
        // the declaring superclass for an inherited field.
        Field f = clazz.getDeclaredField(strField);
        boolean accessible = f.isAccessible();
        f.setAccessible(true);
        f.set(obj, val);
        // Puts the accessibility flag back to what it was before the write.
        if(!accessible) {
            f.setAccessible(false);
        }
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<T> type) {
        return new TypeFilteredCollection<>(coll, type);
    }

    public static <T> IFilteredCollection<T> filter(Collection<? extends T> coll, Predicate<? super T> filter) {
        return new FilteredCollection2<>(coll, filter);
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<T> type, Predicate<? super T> filter) {
        return new FilteredCollection<>(coll,type,filter);
    }

    /**
        Returns a filtered collection of the given type where the inner contents have the given pre-filter type on them.
        This version does not produce nested filtered collection chains.
    */
    public static <ResultT> Collection<ResultT> preFilter(Collection<?> filtered, Class<ResultT> resultType, Predicate<ResultT> preFilter) {
        Collection<?> unfiltered;
        Predicate<ResultT> filter = Predicates.alwaysTrue();
        // Unwraps every IFilteredCollection layer down to the first collection that is not one,
        // combining each layer's predicate. The result wraps the innermost collection once instead
        // of adding another layer.
        for(unfiltered = filtered; unfiltered instanceof IFilteredCollection<?> fc; unfiltered = fc.getUnfiltered()) {
            filter = Predicates.and(filter, (Predicate<? super ResultT>)((IFilteredCollection)fc).getFilter());
        }
        // preFilter and the collected predicates form one filter over the innermost collection,
        // with resultType as the type test.
        return filter(unfiltered, resultType, Predicates.and(preFilter, filter));
    }

    public static <InT, OutT> Collection<OutT> flatMap(Collection<InT> coll, Function<? super InT, ? extends Iterable<? extends OutT>> mapper) {
        // The mapper's Iterable is turned into its iterator here, because FlatMappedCollection
        // takes iterators.
        return new FlatMappedCollection<>(coll, i -> mapper.apply(i).iterator());
    }

    public static <InT, OutT> Collection<OutT> map(Collection<InT> coll, Function<? super InT, OutT> mapper) {
        return new MappedCollection<>(coll, mapper);
    }

    public static <InT, OutT> Set<OutT> map(Set<InT> coll, Function<? super InT, OutT> mapper) {
        return (Set)map((Collection<InT>)coll, mapper);
    }

    public static <InT, OutT> Collection<OutT> map(Collection<InT> collection, Function<? super InT, OutT> mapper, Function<? super OutT, InT>  invMapper, Class<OutT> targetType) {
        return new MappedCollection<>(collection,mapper,invMapper,targetType);
    }

    public static <InT, OutT> Set<OutT> map(Set<InT> set, Function<? super InT, OutT> mapper, Function<? super OutT, InT>  invMapper, Class<OutT> targetType) {
        return (Set)map((Collection<InT>)set, mapper, invMapper, targetType);
    }

    public static <InT, OutT> List<OutT> map(List<InT> coll, Function<? super InT, OutT> mapper) {
        return new MappedList<>(coll, mapper);
    }

    public static <InT, OutT> List<OutT> map(List<InT> set, Function<? super InT, OutT> mapper, Function<? super OutT, InT>  invMapper, Class<OutT> targetType) {
        return new MappedList<>(set,mapper,invMapper,targetType);
    }

    public static <T> Stream<T> iteratorToFiniteStream(Iterator<T> iterator) {
        // The Iterable hands out the same iterator on every call. The stream can be consumed only
        // once, and consuming it exhausts the iterator.
        Iterable<T> iterable = () -> iterator;
        return StreamSupport.stream(iterable.spliterator(), false);
    }
    public static <T> Stream<T> iteratorToFiniteStream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * Stream.generate calls next() without hasNext(), so the stream must be limited to at most the
     * iterator's remaining elements.
     */
    public static <T> Stream<T> iteratorToInfiniteStream(Iterator<T> iterator) {
        return Stream.generate(iterator::next);
    }

    /**
     * A custom spliterator class for converting {@link Enumeration} to {@link Stream}
     * @param <T> - the element type
     */
    public static class EnumerationSpliterator<T> extends Spliterators.AbstractSpliterator<T> {

        /**
         * Elements come one at a time, in the enumeration's order; the size passed in is only an
         * estimate.
         */
        private final Enumeration<T> enumeration;

        /**
         * Creates a spliterator around the specified enumeration object
         *
         * @param est - the estimated size of this spliterator, or {@code Long.MAX_VALUE} if infinite, unknown, or too expensive to compute.
         * @param additionalCharacteristics - Additional spliterator characteristics of this spliterator's source or elements
         *
         * @param enumeration Enumeration which will used to advance through the elements.
         */
        public EnumerationSpliterator(long est, int additionalCharacteristics, Enumeration<T> enumeration) {
            super(est, additionalCharacteristics);
            this.enumeration = enumeration;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            if (enumeration.hasMoreElements()) {
                action.accept(enumeration.nextElement());
                return true;
            }
            return false;
        }

        @Override
        public void forEachRemaining(Consumer<? super T> action) {
            while (enumeration.hasMoreElements()) {
                action.accept(enumeration.nextElement());
            }
        }
    }

    /**
     * Bi-predicate on characters.
     */
    public interface BiCharPredicate {
        boolean test(char val1, char val2);
    }

    /**
     * Converts the {@link Enumeration} into {@link Stream}
     * @param enumeration enumeration to stream
     * @param <T> type of elements
     * @return a {@code Stream} of the elements of this enumeration
     */
    public static <T> Stream<T> toStream(Enumeration<T> enumeration) {
        // Long.MAX_VALUE marks the size as unknown. ORDERED keeps the enumeration's order in the
        // stream.
        EnumerationSpliterator<T> spliterator = new EnumerationSpliterator<T>(Long.MAX_VALUE,
                Spliterator.ORDERED,
                enumeration);
        return StreamSupport.stream(spliterator, false);
    }

    /**
     * Returns an iterator that iterates over the given object for 'count' times.
     * @param obj - the object
     * @param count - number of iterations
     * @param <T> - the object type
     * @return A new iterator
     */
    public static <T> Iterator<T> iterate(T obj, int count) {
        // Yields obj count times; a count of zero or less yields nothing.
        return new Iterator<>() {
            private int ix = 0;
            @Override
            public boolean hasNext() {
                return ix<count;
            }

            @Override
            public T next() {
                ix++;
                return obj;
            }
        };
    }

    /**
     * Returns an iterator that iterates over an arbitrary number of repeats for the given object
     * @param obj - the object
     * @param <T> - the object type
     * @return A new iterator
     */
    public static <T> Iterator<T> infiniteIterator(T obj) {
        // hasNext is always true, so the caller must bound the loop.
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public T next() {
                return obj;
            }
        };
    }

    /**
     * Creates a iterator for the array of elements
     * @param objs - the objects
     * @return a new iterator for
     * @param <T> - elem type
     */
    public static <T> Iterator<T> iterator(T[] objs) {
        return iterator(objs, 0, objs.length);
    }

    /**
     * Creates a iterator for the array of elements
     * @param objs - the objects
     * @param start - in_bounds(objs.length), start iteration at this index
     * @param count - in_bounds(objs.length), iterate for this number of items
     * @return a new iterator for
     * @param <T> - elem type
     */
    public static <T> Iterator<T> iterator(T[] objs, int start, int count) {
        // Iterates objs[start] through objs[start + count - 1]; the end bound is only asserted.
        int end = start+count;
        assert end <= objs.length;
        return new Iterator<>() {
            private int d_ix = start;
            @Override
            public boolean hasNext() {
                return d_ix<end;
            }

            @Override
            public T next() {
                T next = objs[d_ix];
                d_ix++;
                return next;
            }
        };
    }

    /** Returns a sequential list of integers from 'begin' (inclusive) to 'begin'+'count' (exclusive) */
    public static int[] sequentialList(int begin, int count) {
        // sequentialList(5, 3) gives {5, 6, 7}, and a count of 0 gives an empty array.
        int end = begin+count;
        int[] arr = new int[count];
        for (int m = begin, ix = 0; m < end; m++, ix++) {
            arr[ix] = m;
        }
        return arr;
    }

    /**
     * Copies 'length' elements from the source array into the destination array
     * @param dest - the destination array to copy into
     * @param source - the source array to copy from
     * @param sourceOffset - the offset within the source array to begin the copy
     * @param destOffset - the offset within the destination array to begin the copy
     * @param length - the number of elements to copy
     * @param <T> - the element type
     * @throws IndexOutOfBoundsException - if a bounds failure occurs
     */
    public static <T> void copyInto(final T[] dest, final T[] source, final int sourceOffset, final int destOffset, final int length) throws IndexOutOfBoundsException {
        // A non-positive length copies nothing. Otherwise bounds are checked only by the array
        // accesses themselves.
        if(length <= 0) { return; }
        for(int m = 0; m < length; m++)
        { dest[m + destOffset] = source[m + sourceOffset]; }
    }

    /** Transforms each element in the array using the given transformer.
     * If and only if any element is transformed to a new value, then a new array is instantiated.
     * If no item is mutated (i.e. the transformer.apply method returns the same reference), then the original
     * array is used.
     * @param elements - the array of elements
     * @param type - the type of elements
     * @param xform - transformer to apply to each element in the array
     * @return transformed array
     * @param <ElemT> - the element type
     */
    public static <ElemT> ElemT[] lazyTransform(ElemT[] elements, Class<ElemT> type, UnaryOperator<ElemT> xform) {
        // Nothing is allocated until xform first returns a different reference, checked with ==,
        // not equals. At that point the earlier elements are copied unchanged and every later
        // result is stored. Example: {a, b, c} where only b changes gives a new {a, b', c}. If
        // nothing changes, the same elements array is returned.
        ElemT[] newElements = null;
        for(int m = 0; m < elements.length; m++) {
            ElemT elem = elements[m];
            ElemT newElem = xform.apply(elem);
            if(newElements == null) {
                if(elem == newElem) {
                    //this is not different
                    continue;
                }
                newElements = (ElemT[])Array.newInstance(type, elements.length);
                copyInto(newElements, elements, 0, 0, m);
            }
            newElements[m] = newElem;
        }
        return newElements != null ? newElements : elements;
    }

    /** Returns true if and only if the specified array-block successively monotonically increases by '1' */
    public static boolean isSequential(final int[] arr, final int offset, final int length) {
        return getSequentialCount(arr, offset, length) == length;
    }

    /**
     * Returns the length of the leading run that rises by exactly 1: {4, 5, 6, 9} with offset 0
     * and length 4 gives 3. Lengths 0 and 1 are returned as is.
     */
    public static int getSequentialCount(final int[] arr, final int offset, final int length) {
        if(length < 2) {
            return length; //always sequential when less than 2 elements
        }
        int end = offset+length;
        int prev = arr[offset];
        for(int m = offset+1; m < end; m++) {
            final int curr = arr[m];
            if(curr != prev + 1) {
                return m-offset; //found a break (we are always at least 1 'sequential' here)
            }
            prev = curr;
        }
        return length; //must be sequential up to length
    }

    /**
     * Counts the leading run that passes predicate in iteration order and stops at the first
     * failure. {2, 4, 5, 6} with "is even" gives 2.
     */
    public static <T> int getMatchCount(Collection<T> objs, Predicate<T> predicate) {
        int count = 0;
        for(T obj : objs)
        {
            if(!predicate.test(obj)) {
                return count;
            }
            count++;
        }
        return count;
    }

    /** Returns true if and only if every element of the array equals the first */
    public static <T> boolean isUniform(T[] arr) {
        return isUniform(arr, Objects::equals);
    }

    /** Returns true if and only if every element of the array equals the first */
    public static <T> boolean isUniform(T[] arr, BiPredicate<T,T> equals) {
        return getUniformCount(arr, 0, arr.length, equals) == arr.length;
    }

    /** Returns the number of elements corresponding to uniform values */
    public static <T> int getUniformCount(T[] arr, int offset, int length, BiPredicate<T,T> equals) {
        // Returns the number of leading elements equal to arr[offset]. The loop starts at offset,
        // so the first element is compared with itself and equals must accept that.
        if(length < 2) {
            return length; //always uniform when less than 2 elements
        }
        T first = arr[offset];
        int end = offset+length;
        for(int m = offset; m < end; m++) {
            if(!equals.test(first, arr[m])) {
                return m-offset;
            }
        }
        return length; //must be uniform up to length
    }

    /** Returns the number of elements corresponding to uniform values */
    public static <T> int getUniformCount(Collection<T> values) {
        return getUniformCount(values, Objects::equals);
    }

    /** Returns the number of elements corresponding to uniform values */
    public static <T> int getUniformCount(Collection<T> values, BiPredicate<T,T> equals) {
        // An empty collection gives 0; otherwise the result is at least 1.
        if(values.isEmpty()) {
            return 0;
        }
        Iterator<T> it = values.iterator();
        T first = it.next();
        int ucount = 1;
        while(it.hasNext()) {
            T next = it.next();
            if(!equals.test(first, next)) {
                return ucount;
            }
            ucount++;
        }
        assert(ucount == values.size());
        return ucount; //must be uniform up to length
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static <T> boolean isUniform(Collection<? extends T> items)
    {
        return isUniform(items, Objects::equals);
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static <T> boolean isUniform(Collection<? extends T> items, BiPredicate<T,T> equals)
    {
        if(items.isEmpty())
        { return true; }
        Iterator<? extends T> it = items.iterator();
        T first = it.next();
        while(it.hasNext())
        {
            T next = it.next();
            if(!equals.test(first, next))
            { return false; }
        }
        return true;
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static boolean isUniform(double... items) {
        // Uses ==, so 0.0 and -0.0 count as equal. A NaN equals nothing, so any NaN in an array of
        // two or more elements makes the result false.
        return isUniform(items, (v1, v2) -> v1 == v2);
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static boolean isUniform(double[] items, BiDoublePredicate equals) {
        if(items.length == 0)
        { return true; }
        double first = items[0];
        for(int m = 1; m < items.length; m++)
        {
            if(!equals.test(first, items[m]))
            { return false; }
        }
        return true;
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static boolean isUniform(int... items) {
        return isUniform(items, (v1, v2) -> v1 == v2);
    }

    /** Returns true if and only if every element of the collection equals the first */
    public static boolean isUniform(int[] items, BiIntPredicate equals)
    {
        if(items.length == 0)
        { return true; }
        int first = items[0];
        for(int m = 1; m < items.length; m++)
        {
            if(!equals.test(first, items[m]))
            { return false; }
        }
        return true;
    }

    /**
     * Wraps the given supplier in a caching supplier
     * @param supplier - the data provider
     * @param <T> - the type of supplied object
     * @return A supplier that calls the wrapped method once and caches the result thereafter.
     */
    public static <T> Supplier<T> cached(Supplier<T> supplier) {
        return new CachedSupplier<>(supplier);
    }

    /**
     Finds the maximum occurring item in the given list.
     @param items - the list of items
     @param type - the enum class
     @param <T> - the enum type
     @return The maximum occurring value and the number of occurrences or null if the list is empty
     */
    public static <T extends Enum<T>> Pair<T,Integer> getMaxOccurrence(Collection<T> items, Class<T> type) {
        // Empty input returns null rather than a pair.
        if(items.isEmpty()) {
            return null;
        }
        // EnumMap keeps its keys in ordinal order and rejects null, so a null item throws
        // NullPointerException.
        Map<T,Integer> counts = new EnumMap<>(type);
        for(T item : items) {
            counts.merge(item, 1, Integer::sum);
        }
        Map.Entry<T,Integer> entry = counts.entrySet().stream().max((e1,e2) -> {
            return Integer.compare(e1.getValue(), e2.getValue());
        }).get();
        return new Pair<>(entry.getKey(), entry.getValue());
    }

    public static <T> void reverse(T[] arr) {
        reverse(arr, 0, arr.length);
    }

    /**
     * Reverses arr[begin, begin+count) in place. begin 2 and count 4 give end 6 and mid 4, and
     * swap (2,5) and (3,4). With an odd count the middle element stays.
     */
    public static <T> void reverse(T[] arr, int begin, int count) {
        assert begin+count <= arr.length;
        int end = begin+count;
        int i = begin;
        int mid = (begin+end) >> 1;
        int j = end-1;
        while(i < mid) {
            T temp = arr[i];
            arr[i] = arr[j];
            arr[j] = temp;
            i++;
            j--;
        }
    }

    /**
     Walks the list and passes each contiguous sub-block with equal traits to the processor.<br>
     e.g. {1,1,1,3,3,1,1,4,4,4} -> <br>
       callback: [1,1,1] - 0, [3,3] - 3, [1,1] - 5, [4,4,4] - 7
     using the operator comparison 'equal to'. Basically, this finds equivalent sequential groups and
     passes them as sub-lists one at a time.

     @param items - the list to group
     @param getTraits - function that calculates the sequential traits
     @param processor - the callback function
     @param <ItemT> - the type of items in the list
     @param <TraitT> - the type of item trait
     */
    public static <ItemT, TraitT> void groupSequentialMatches(List<ItemT> items,
                                                              Function<ItemT, TraitT> getTraits,
                                                              TriConsumer<List<ItemT>, Integer, TraitT> processor) {
        groupSequentialMatches(items, getTraits, Objects::equals, processor);
    }

    /**
     Walks the list and passes each contiguous sub-block with equal traits to the processor.<br>
     e.g. {1,1,1,3,3,1,1,4,4,4} -> <br>
     callback: [1,1,1] - 0, [3,3] - 3, [1,1] - 5, [4,4,4] - 7
     using the given trait comparison. Basically, this finds equivalent sequential groups and
     passes them as sub-lists one at a time.

     @param items - the list to group
     @param getTraits - function that calculates the sequential traits
     @param equals - the trait comparison
     @param processor - the callback function
     @param <ItemT> - the type of items in the list
     @param <TraitT> - the type of item trait
     */
    public static <ItemT, TraitT> void groupSequentialMatches(List<ItemT> items,
                                                              Function<ItemT, TraitT> getTraits,
                                                              BiPredicate<TraitT,TraitT> equals,
                                                              TriConsumer<List<ItemT>, Integer, TraitT> processor) {
        // Each group has at least one element, because ucount is at least 1 for a non-empty
        // remainder, so m always advances. The trait passed on is that of the group's first item.
        for(int m = 0; m < items.size(); ) {
            //find out how much of the rest of the list corresponds to the uniform trait
            int ucount = getUniformCount(map(items.subList(m, items.size()),getTraits), equals);
            //process this sublist
            TraitT trait = getTraits.apply(items.get(m));
            // The sub-list handed to processor is a view backed by items. Structural changes to
            // items during the callback invalidate it and the rest of the walk.
            processor.accept(
                    items.subList(m,m+ucount), m, trait
            );
            //move to the next range of group matches
            m += ucount;
        }
    }

    /**
     * Boxes the values, sorts them with comparator and copies them back, so arr ends up sorted in
     * place. Stream.sorted is stable on an ordered stream, so ties keep their original order.
     */
    public static void sort(int[] arr, IntComparator comparator) {
        int[] result = Arrays.stream(arr).boxed().sorted((i1,i2) -> {
            return comparator.compare(i1, i2);
        }).mapToInt(i->i).toArray();
        System.arraycopy(result, 0, arr, 0, arr.length);
    }

    public static void parallelSetAll(float [] array, IntToFloatFunction generator) {
        Objects.requireNonNull(generator);
        // generator is called from several threads in no fixed order, so it must not depend on
        // call order or on shared mutable state.
        IntStream.range(0, array.length).parallel().forEach(i -> array[i] = generator.applyAsFloat(i));
    }

    /**
     * An empty array returns defVal. Values are widened to double and narrowed back, which is
     * exact for floats.
     */
    public static float parallelGetMin(float [] array, float defVal) {
        return (float) IntStream.range(0, array.length).parallel().mapToDouble(i->(double)array[i]).min().orElse(defVal);
    }

    public static double parallelGetMin(double [] array, double defVal) {
        return IntStream.range(0, array.length).parallel().mapToDouble(i->array[i]).min().orElse(defVal);
    }

    public static float parallelGetMax(float [] array, float defVal) {
        return (float) IntStream.range(0, array.length).parallel().mapToDouble(i->array[i]).max().orElse(defVal);
    }

    /**
     * Timing harness for a sequential min/max scan. 400,000,000 floats at 4 bytes each take about
     * 1.6 GB, so the heap must be large enough.
     */
    public static void main(String[] args) {
        int count = 400_000_000;
        float[] data = new float[count];
        Random r = new Random(0);
        for(int m=0;m<count;m++) {
            data[m] = r.nextFloat();
        }
        theTimer timer = new theTimer();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for(int m = 0; m < data.length; m++) {
            float d = data[m];
            if(d < min) { min = d; }
            if(d > max) { max = d; }
        }
        System.out.println(timer.curr());
    }

    /**
     * True when s1 begins with s, comparing one char at a time after Character.toLowerCase:
     * ("Readme.md", "READ") is true. An empty s always matches.
     */
    public static boolean startsWithIgnoreCase(String s1, String s) {
        if(s1.length() < s.length()) { return false; }
        for(int m = 0; m < s.length(); m++) {
            if(Character.toLowerCase(s1.charAt(m)) != Character.toLowerCase(s.charAt(m))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls are equal; one null is not.
     */
    public static boolean setsEqual(Collection<?> s1, Collection<?> s2) {
        if(s1 == null) {
            return s2 == null;
        }
        if(s2 == null) {
            return false;
        }
        // Two Sets use Set.equals. Any other mix checks size plus one-way containment, so
        // duplicates are not counted: lists [a, a, b] and [a, b, b] compare equal.
        if(s1 instanceof Set && s2 instanceof Set) {
            return s1.equals(s2);
        }
        if(s1.size() != s2.size()) {
            return false;
        }
        for(Object o1 : s1) {
            if(!s2.contains(o1)) {
                return false;
            }
        }
        return true;
    }

    /** Reverses the elements of the list between 'begin' (inclusive) and 'end' (exclusive), similar to
     *  java.util.{@link Collections#reverse(List)} which only reverses the whole list.
     * @param list - the list
     * @param begin - starting index
     * @param end - end index
     */
    public static void reverse(List<?> list, int begin, int end) {
        // Reverses list[begin, end). Short or random-access lists swap by index. Long sequential
        // lists would pay a walk for every get, so two ListIterators meet in the middle instead.
        int size = end-begin;
        final int REVERSE_THRESHOLD = 18;
        if (size < REVERSE_THRESHOLD || list instanceof RandomAccess) {
            for (int i=begin, mid=(begin+end)>>1, j=end-1; i<mid; i++, j--)
            {
                Collections.swap(list, i, j);
            }
        }
        else {
            // instead of using a raw type here, it's possible to capture
            // the wildcard but it will require a call to a supplementary
            // private method
            ListIterator fwd = list.listIterator(begin);
            ListIterator rev = list.listIterator(end);

            // Performs size>>1 swaps; with an odd size the middle element is left in place.
            for (int i=0, mid=size>>1; i<mid; i++) {
                Object tmp = fwd.next();
                fwd.set(rev.previous());
                rev.set(tmp);
            }
        }
    }

    /**
     Returns a reversed view of the list. Reversing a reversed view returns the original list.
     @param l the list to reverse. The list need not be modifiable.
     @return a reverse reference to the list.
     */
    public static <T> List<T> reverse(List<T> l) {
        // Reversing a ReversedList unwraps it instead of nesting, so reverse(reverse(l)) gives
        // back l itself.
        if(l instanceof ReversedList) {
            return ((ReversedList)l).getReversedList();
        }
        return new ReversedList<>(l);
    }

    /** Returns true if and only if the bit flags in 'options' contains the bits in 'opt' */
    public static boolean testAll(int options, int opt) {
        // An opt of 0 is always contained, so this returns true. Example: options 0b0110 contains
        // 0b0010 but not 0b0011.
        return (options & opt) == opt;
    }

    /** Returns true if and only if the bit flags in 'options' contains any bits in 'opt' */
    public static boolean testAny(int options, int opt) {
        // An opt of 0 has no bits to find, so this returns false.
        return (options & opt) != 0;
    }

    /** Copies the given elements into an enum set. Similar to {@link EnumSet#of}, but can handle more than a few
     * arguments (unlike EnumSet.of) */
    public static <E extends Enum<E>> EnumSet<E> toSet(Class<E> type, final E... vals)
    {
        // type is needed only for the empty case, because EnumSet.of infers the enum from the
        // values. Duplicates collapse.
        switch(vals.length)
        {
            case 0:
                return EnumSet.noneOf(type);
            case 1:
                return EnumSet.of(vals[0]);
            case 2:
                return EnumSet.of(vals[0], vals[1]);
            case 3:
                return EnumSet.of(vals[0], vals[1], vals[2]);
            case 4:
                return EnumSet.of(vals[0], vals[1], vals[2], vals[3]);
            case 5:
                return EnumSet.of(vals[0], vals[1], vals[2], vals[3], vals[4]);
        }

        // More than five values use the EnumSet.of(first, rest) form.
        return EnumSet.of(vals[0], Arrays.copyOfRange(vals, 1, vals.length)); //for more than 5 values
    }

    /**
     Reads the given system property and attempts to parse the property as a double.<br>
       If either the property doesn't exist or if the parsing fails, then the default value is returned.
     @param key - the system property key
     @param defVal - the value to return if the property is not found or if parsing fails
     @return the parsed value or defVal if parsing fails
     */
    public static double getSystemDouble(String key, double defVal) {
        return getSystemProp(key, defVal, Double::parseDouble);
    }

    /**
     Reads the given system property and attempts to parse the property as a int.<br>
       If either the property doesn't exist or if the parsing fails, then the default value is returned.
     @param key - the system property key
     @param defVal - the value to return if the property is not found or if parsing fails
     @return the parsed value or defVal if parsing fails
     */
    public static int getSystemInt(String key, int defVal) {
        return getSystemProp(key, defVal, Integer::parseInt);
    }

    /**
     Reads the given system property and attempts to parse the property as a long.<br>
       If either the property doesn't exist or if the parsing fails, then the default value is returned.
     @param key - the system property key
     @param defVal - the value to return if the property is not found or if parsing fails
     @return the parsed value or defVal if parsing fails
     */
    public static long getSystemLong(String key, long defVal) {
        return getSystemProp(key, defVal, Long::parseLong);
    }

    /**
     Reads the given system property and attempts to parse the property as a char.<br>
       If either the property doesn't exist or if the parsing fails, then the default value is returned.
     @param key - the system property key
     @param defVal - the value to return if the property is not found or if parsing fails
     @return the parsed value or defVal if parsing fails
     */
    public static char getSystemChar(String key, char defVal) {
        // An empty property gives defVal; otherwise only the first character is used.
        return getSystemProp(key, defVal, s -> s.isEmpty() ? defVal : s.charAt(0));
    }

    /**
     Checks if the given system property exists to safeguard verbose output directives.<br>
       e.g. The following example checks for an optional system-property for verbose output
     <BEGIN EXAMPLE>
     <source lang="java"><pre>
     if(theUtil.testSystemProp(AnimatedTelaParticipant.PROP_ESCN_VERBOSE)) {
     System.out.println(someString);
     }
     </pre></source>
     <END EXAMPLE>

     @param key - the system property key
     @return True if the system-property exists or false otherwise.
     */
    public static boolean testSystemProp(String key) {
        return System.getProperty(key) != null;
    }

    /**
     * A missing property returns defVal silently. Any Throwable from the parser, not just
     * NumberFormatException, is logged and replaced by defVal, so a malformed property never
     * aborts the caller.
     */
    public static <T> T getSystemProp(String key, T defVal, Function<String,T> parser) {
        String sval = System.getProperty(key);
        if(sval != null) {
            try
            {
                return parser.apply(sval);
            }
            catch(Throwable t) {
                TeciLogging.logUnhandledException(t);
                return defVal;
            }
        }
        return defVal;
    }

    /**
     * With ignoreCase, each character pair is compared after Character.toLowerCase; otherwise it
     * must be identical.
     */
    public static boolean wildcardMatch(String str, String pattern, boolean ignoreCase) {
        return isMatch(str, 0, pattern, 0, ignoreCase ?
                (c1, c2) -> Character.toLowerCase(c1) == Character.toLowerCase(c2)
                : (c1,c2) -> c1 == c2
        );
    }

    /**
     * Recursive backtracking matcher. '*' matches any run of characters, including none, and '?'
     * matches exactly one character; every other pattern character must satisfy charComp. Example:
     * "report.txt" matches "rep*.t?t" and "*", but not "*.csv".
     */
    private static boolean isMatch(String str, int n, String pattern, int m, BiCharPredicate charComp) {
        while(m != pattern.length()) {
            // Once the string is used up the match can still succeed, but only if everything left
            // in the pattern is '*'. So "ab" against "ab**" is true, and against "ab*c" is false.
            if(n == str.length()) {
                //we are out of string to match, if the remainder of pattern is a wildcard, return true
                for(int i = m; i < pattern.length(); i++) {
                    if(pattern.charAt(i) != '*') {
                        return false;
                    }
                }
                return true;
            }
            // The first branch lets the star absorb str[n] and stay on the same pattern index; the
            // second ends the star here. Both results are returned directly, so the loop never
            // resumes after a star.
            if(pattern.charAt(m) == '*') {
                //we are in a wildcard - try consuming 1 character to see if we continue to match
                // or try moving the pattern index
                return isMatch(str, n + 1, pattern, m, charComp)
                        || isMatch(str, n, pattern, m + 1, charComp);
            }
            if(pattern.charAt(m) != '?' && !charComp.test(pattern.charAt(m), str.charAt(n))) {
                return false;
            }
            //advance the strings
            n++;
            m++;
        }
        // When the pattern is exhausted it is a match only if the string is also fully consumed,
        // so "abc" does not match "ab".
        return n == str.length();
    }

    /** Returns the last element in the collection
     * @param objs - the collection of objects
     * @param <T> - the element type
     * @return The last element or an empty optional if objs is empty
     */
    public static <T> Optional<T> getLast(Collection<? extends T> objs) {
        // Takes the cheapest route available: an index for RandomAccess lists, one step back for
        // other lists, Deque.getLast, and only otherwise a full walk of the collection.
        if(objs.isEmpty()) {
            return Optional.empty();
        }
        if(objs instanceof List) {
            List<? extends T> l = (List<? extends T>)objs;
            if(objs instanceof RandomAccess) {
                return Optional.of(l.get(l.size()-1));
            }
            //we do not know, so do the fastest possible via the iterator
            ListIterator<? extends T> lit = l.listIterator(l.size());
            return Optional.of(lit.previous());
        }
        if(objs instanceof Deque) {
            return Optional.of(((Deque<? extends T>)objs).getLast());
        }
        T obj = null;
        for(Iterator<? extends T> it = objs.iterator(); it.hasNext(); ) {
            obj = it.next();
        }
        return Optional.ofNullable(obj);
    }

    /** Method to roll/rotate 'list' to the right by the number of elements specified by 'distance'
     *
     * @param	list 		the list to roll
     * @param	distance 	the number of places to shift right
     */
    public static void rotate(int[] list, int distance)
    {
        // Rotates right in place with the cycle-leader method. Each element is moved straight to
        // (i + distance) mod size, so no second array is needed. Example: {1,2,3,4,5} rotated by 2
        // becomes {4,5,1,2,3}.
        final int size = list.length;
        if(size == 0)
            return;

        // Normalises distance into [0, size). With size 5, 7 becomes 2, and -7 becomes -2 and then
        // 3, which is a left rotation by 2. A result of 0, including any multiple of size, leaves
        // the array untouched.
        distance = distance % size;
        if(distance < 0)
            distance += size;
        if(distance == 0)
            return;

        // hop through the cycles until we've moved everything once
        // (cycleStart--i.e. the algorithm does not take into consideration
        // the number of cycles, it just figures out when it has moved
        // everything
        int cycleStart = 0;
        // The number of cycles is gcd(size, distance), which is never computed; the outer loop
        // simply stops once all size elements have been placed. With size 4 and distance 2 there
        // are two cycles, {0,2} and {1,3}, each moving 2 elements.
        int nMoved = 0;
        while(nMoved != size)
        {
            // the algorithm doesn't know how many times it has cycled
            int displaced = list[cycleStart];
            int i = cycleStart;
            do
            {
                // Wraps the target index back into range. distance is below size here, so one
                // subtraction is enough.
                i += distance;
                if(i >= size)
                    i -= size;

                // displace the element
                // in-place element swapping so we don't need auxiliary memory
                int tdisplaced = list[i];
                list[i] = displaced;
                displaced = tdisplaced;
                nMoved++;
            }
            while(i != cycleStart);
            cycleStart++;
        }
    }

    //a light wrapper for converting a getter and size to a list
    public static <T> ListFromFunction<T> toList(IntFunction<T> getter, int size) {
        return new ListFromFunction<>(getter, size);
    }

    /** Parses a number robustly, correctly adapting to Englush and German number formats. That is,
     * numbers in English use [0-9]{3}.[0-9]"+" while numbers in German use [0-9]{3},[0-9]"+". If the
     * specified number uses ',' in place of other separators, we assume the German format. Otherwise we try
     * parsing the English format.
     * <p> Will throw a RuntimeException if parsing fails.
     * </p>
     * @param str - the string
     * @return the equivalent double value
     */
    public static double parseDoubleRobust(String str) {
        return parseDoubleRobust(str, new ParsePosition(0));
    }

    /** Parses a number robustly, correctly adapting to Englush and German number formats. That is,
     * numbers in English use [0-9]{3}.[0-9]"+" while numbers in German use [0-9]{3},[0-9]"+". If the
     * specified number uses ',' in place of other separators, we assume the German format. Otherwise we try
     * parsing the English format.
     * <p> Will throw a RuntimeException if parsing fails.
     * </p>
     * @param str - the string
     * @param pos - the initial parse position
     * @return the equivalent double value
     */
    public static double parseDoubleRobust(String str, ParsePosition pos) {
        // Plain Java syntax such as "1234.5", "1e3" or "NaN" is tried first and consumes the whole
        // string.
        try {
            double d = Double.parseDouble(str);
            pos.setIndex(str.length()); //consume the entire string
            return d;
        }
        catch(NumberFormatException e) {
            NumberFormat localizedFormatter;
            // The separator that comes last is taken as the decimal mark. "1.234,5" parses as
            // German and "1,234.5" as English, both giving 1234.5. A string with only commas, such
            // as "1,5", also counts as German and gives 1.5. With neither separator, the default
            // locale is used.
            if(str.lastIndexOf(',') > str.lastIndexOf('.')) {
                localizedFormatter = NumberFormat.getInstance(Locale.GERMANY);
            }
            else if(str.contains(".")) {
                //use english here since it could be 1,000.00 or something like that
                localizedFormatter = NumberFormat.getInstance(Locale.ENGLISH);
            }
            else {
                localizedFormatter = NumberFormat.getInstance();
            }
            Double d = localizedFormatter.parse(str, pos).doubleValue();
            // The formatter may stop before the end: "12abc" gives 12 with the index at 2. Only a
            // parse that consumed nothing is rejected, so callers that need strict input must
            // check pos.
            if(pos.getIndex() == 0) {
                //something actually went drastically wrong, so throw the exception so we don't have silently
                // corrupt data. Note, in production this method could instead log the error and attempt to process
                // anyway.
                throw new RuntimeException();
            }
            return d;
        }
    }

    /**
     * Field filters for getAllDeclaredMembers. They test modifiers only, not the field type.
     */
    public static final Predicate<Field> PUBLIC_STATIC = field->Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers());
    public static final Predicate<Field> PUBLIC_FINAL = field->Modifier.isPublic(field.getModifiers()) && Modifier.isFinal(field.getModifiers());

    /** Returns all public static member fields declared by the given class. Like {@link #getAllDeclaredMembers},
     * this does not go up the inheritance hierarchy, and the returned list could be of length 0.
     */
    public static <T> List<T> getAllDeclaredPublicStaticMembers(Class c, Class<T> type) {
        return getAllDeclaredMembers(c, null, type, PUBLIC_STATIC);
    }

    /**
     * Uses reflection to extract declared members of a given filter-type
     * @param c - the declaring class that contains the member fields
     * @param obj - optional - can be null if looking for static members
     * @param type - required to filter only members of the given type out
     * @param ftest - filter test
     * @param <T> - type of returned list
     * @return A filtered list of members with properly-typed components
     */
    public static <T> List<T> getAllDeclaredMembers(Class c, Object obj,
                                                    Class<T> type,
                                                    Predicate<Field> ftest
    ) {
        // Only fields declared by c itself are scanned. isAssignableFrom does no boxing, so
        // Integer.class skips an int field.
        List<T> all = new ArrayList<>();
        for(Field field : c.getDeclaredFields()) {
            if(type.isAssignableFrom(field.getType()) && ftest.test(field)) {
                try {
                    boolean accessible = field.isAccessible();
                    field.setAccessible(true);
                    // With obj null only static fields can be read. An instance field throws
                    // NullPointerException here; the catch prints it, and the assert trips when
                    // assertions are on.
                    all.add((T)field.get(obj));
                    field.setAccessible(accessible);
                }
                catch(Throwable t) {
                    assert(false);
                    t.printStackTrace();
                }
            }
        }
        return all;
    }

    /** Convenience method similar to {@link EnumSet#of(Enum[])}
     */
    public static <T extends java.lang.Enum<T>> EnumSet<T> toEnumSet(Class<T> type, T... values)
    {
        EnumSet<T> vals = EnumSet.noneOf(type);
        for (T v : values)
            vals.add(v);
        return vals;
    }

    /** Convenience method that returns a new enum-set based on a predicate */
    public static <T extends java.lang.Enum<T>> EnumSet<T> filterEnum(Class<T> type, Predicate<? super T> test)
    {
        EnumSet<T> vals = EnumSet.noneOf(type);
        for(T v : EnumSet.allOf(type))
        {
            if(test.test(v))
                vals.add(v);
        }
        return vals;
    }

    /**
     Convenience method runs the action if the provided object is not null
     @param obj - the data to check
     @param action - the action to perform if not null
     @param <T> - the type of data to accept
     */
    public static <T> void ifNotNull(T obj, Consumer<T> action) {
        if(obj != null) {
            action.accept(obj);
        }
    }

    /**
     A safer 'cast' method that will check for safety using the instanceOf operator. If casting fails, an empty
       {@link Optional#empty()} will be returned instead.
     @param opt - optional object to cast
     @param <T> - type to cast to
     @return A new optional with a properly cast type or an empty one if the cast failed for any reason.
     */
    public static <T> Optional<T> cast(Optional<?> opt, Class<T> targetType) {
        // An empty Optional stays empty, and a value of another type also gives empty instead of
        // throwing.
        return opt.filter(targetType::isInstance).map(targetType::cast);
    }

    /** Truncates a string and adds a '...'. If the string length is less than or equal to 'maxLen'
     * then the original string is returned. If maxLen is less than or equal to 3, then the string is truncated to
     * length maxLen if necessary and no '...' are added.
     * @param str - the original string
     * @param maxLen - the target max length of the next string
     * @return a string with potentially new
     */
    public static String truncate(String str, int maxLen) {
        // With maxLen of 3 or less the string is cut without "...": ("abcdef", 2) gives "ab".
        // Otherwise a longer string comes back exactly maxLen long: ("abcdefgh", 6) gives
        // "abc...".
        if(maxLen <= 3) { //need at least the space to show the truncation.
            return str.substring(0, Math.min(str.length(), maxLen));
        }
        if(str.length() > maxLen) {
            return str.substring(0, maxLen-3) + "...";
        }
        return str;
    }

    public static void mapPutSubObject(Map obj, String rootKey, String childKey, Object value)
    {
        // A missing or null entry gets a new LinkedHashMap, which keeps child keys in insertion
        // order. An existing non-Map value fails the assert, or throws ClassCastException when
        // assertions are off.
        if(obj.get(rootKey) == null)
        { obj.put(rootKey, new LinkedHashMap()); }

        Object subObj = obj.get(rootKey);
        assert subObj instanceof Map;
        Map m = (Map)subObj;

        m.put(childKey, value);
        // m is already stored under rootKey, so this put stores the same map again.
        obj.put(rootKey, m);
    }

    /**
     Converts the given string to camel-case
         <i>
         Camel case (stylized as camelCase), also known as a medial capital, is the practice of writing compound words
         or phrases such that each word or abbreviation in the middle of the phrase begins with a capital letter,
         with no intervening spaces or punctuation.<br>
         The term camel case derives from the use in the written form of compound
         identifiers in computer programming for programming languages with the dominant convention of naming
         identifiers using lower camel case.
         </i> - wiki
     effectively
     <pre>
     "Hello World" -> "helloWorld"
     </pre> See for more examples <a href="https://en.wikipedia.org/wiki/Camel_case#Programming_and_coding">Wikipedia's camel case article</a>
     @param str - string with delimiters
     @return camel case version of the string
     */
    public static String toCamelCase(String str) {
        // Each '_', '-' or ' ' ends a word and is dropped. The next character is upper-cased and
        // all others lower-cased. "HELLO_WORLD" gives "helloWorld", "foo--bar" gives "fooBar", and
        // "_foo" gives "Foo".
        ArrayList<Character> delimiters = new ArrayList<>();
        delimiters.add('_');
        delimiters.add('-');
        delimiters.add(' ');
        // Starts true so that the first character of the string is lower-cased.
        boolean nextCharToLower = true;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < str.length(); i++) {
            char currentChar = str.charAt(i);
            if (delimiters.contains(currentChar)) {
                nextCharToLower = false;
            }
            else {
                if (nextCharToLower) {
                    builder.append(Character.toLowerCase(currentChar));
                }
                else {
                    builder.append(Character.toUpperCase(currentChar));
                    nextCharToLower = true;
                }
            }
        }
        return builder.toString();
    }
}
