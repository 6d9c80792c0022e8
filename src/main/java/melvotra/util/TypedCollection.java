/*
 * Pairs a collection with a Class recorded beside it. Every Collection operation goes straight to
 * the wrapped collection, which is held by reference, so changes made either way are seen by both.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/** Wraps a collection together with the type of its elements */
public class TypedCollection<E> implements Serializable, Collection<E> {
   
   static final long serialVersionUID = 1L;
   
   private final Collection<E> d_baseColl;
   /**
    * Raw Class that is not tied to E; it is only stored and returned by getType.
    */
   private final Class d_type;
   
   public TypedCollection(Collection<E> baseColl, Class type) {
      d_baseColl = baseColl;
      d_type = type;
   }

   @Override
   public int size() {
      return d_baseColl.size();
   }

   @Override
   public boolean isEmpty() {
      return d_baseColl.isEmpty();
   }

   @Override
   public boolean contains(Object arg0) {
      return d_baseColl.contains(arg0);
   }

   @Override
   public Iterator<E> iterator() {
      return d_baseColl.iterator();
   }

   @Override
   public Object[] toArray() {
      return d_baseColl.toArray();
   }

   @Override
   public <T> T[] toArray(T[] arg0) {
      return d_baseColl.toArray(arg0);
   }

   @Override
   public boolean add(E arg0) {
      // Elements are not checked against the recorded type before being added.
      return d_baseColl.add(arg0);
   }

   @Override
   public boolean remove(Object arg0) {
      return d_baseColl.remove(arg0);
   }

   @Override
   public boolean containsAll(Collection<?> arg0) {
      return d_baseColl.containsAll(arg0);
   }

   @Override
   public boolean addAll(Collection<? extends E> arg0) {
      return d_baseColl.addAll(arg0);
   }

   @Override
   public boolean removeAll(Collection<?> arg0) {
      return d_baseColl.removeAll(arg0);
   }

   @Override
   public boolean retainAll(Collection<?> arg0) {
      return d_baseColl.retainAll(arg0);
   }

   @Override
   public void clear() {
      d_baseColl.clear();
   }

   public Class getType() {
      return d_type;
   }
}
