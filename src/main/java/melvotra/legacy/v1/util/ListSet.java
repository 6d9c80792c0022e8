/*
 * The serialized form of an older set backed by a list, kept so that old streams can still be
 * read. Its fields receive their values from deserialization, and readResolve then swaps the
 * object for the current melvotra.util.ListSet. readResolve picks identity hashing when the stored
 * hasher was a PtrHasher and Java equality otherwise. Every set operation scans d_elements
 * linearly and compares with d_hasher.equal, so contains, add and remove take time in proportion
 * to the size.
 */
package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import melvotra.util.IHasher;
import melvotra.util.IdentityHasher;
import melvotra.util.JavaHasher;
import melvotra.util.PtrHasher;

/** An unsorted Set implemented using an underlying simple List and maybe some fancy hashing.
 * If possible use HashSet or TreeSet instead.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private final IHasher<T> d_hasher;
    private final List<T> d_elements = null;

    /**
     * Private, so instances can't be built from outside; they come into being through
     * deserialization.
     */
    private ListSet() { d_hasher = null; }

    @SuppressWarnings("unchecked")
    public @Override boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Set))
            return false;
        Set set2 = (Set) o;

        // Sizes are compared first so that one-way containment proves equality, since add keeps
        // elements distinct. For example, {a,b} against {a,c} has equal sizes, b is not found, and
        // the result is false.
        if (size() != set2.size())
            return false;

        // A nested scan that compares each element against every member of the other set with this
        // set's hasher.
        for(T obj : d_elements) {
            boolean found = false;
            for (Object obj2 : set2) {
                if (d_hasher.equal(obj, obj2)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    } // equals()

    public @Override int hashCode() {
        // Summing makes the result independent of list order, so the same elements stored in a
        // different order give the same hash.
        int hash = 0;
        for(T obj : d_elements)
            hash += d_hasher.hash(obj);
        return hash;
    } // hashCode()

    public @Override boolean add(T o) {
        // Checking contains first keeps elements unique under the hasher; a duplicate leaves the
        // list unchanged and returns false.
        if (!contains(o))
            return d_elements.add(o);
        else
            return false;
    } // add()

    public @Override boolean remove(Object o) {
        // Removes by index at the first match; because add keeps elements unique, there is at most
        // one match.
        for (int i = 0; i < d_elements.size(); i++) {
            T obj = d_elements.get(i);
            if (d_hasher.equal(obj, o)) {
                d_elements.remove(i);
                return true;
            }
        }
        return false;
    } // remove()

    public @Override boolean contains(Object o) {
        for (T obj : d_elements) {
            if (d_hasher.equal(obj, o))
                return true;
        }
        return false;
    } // contains()

    public @Override void clear() { d_elements.clear(); }
    public @Override Object[] toArray() { return d_elements.toArray(); }
    public @Override <T2> T2[] toArray(T2[] array) { return d_elements.toArray(array); }
    public @Override Iterator<T> iterator() { return d_elements.iterator(); }
    public @Override int size() { return d_elements.size(); }

    // Read the old version class and just convert it to the current version
    @SuppressWarnings("unchecked")
    private Object readResolve() throws ObjectStreamException {
        // A PtrHasher maps to identity hashing; any other hasher, including null (which fails
        // instanceof), maps to JavaHasher.
        IHasher<T> hasher = (d_hasher instanceof PtrHasher) ? (IHasher<T>)IdentityHasher.INSTANCE : (IHasher<T>)JavaHasher.INSTANCE;
        return new melvotra.util.ListSet<T>(hasher, d_elements);
    } // readResolve()

} // class ListSet
