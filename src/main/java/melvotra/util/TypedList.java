/*
 * Pairs a list with the Class of its elements. Every List operation, including the positional
 * ones, goes straight to the wrapped list, which is stored by reference and not copied. Changes
 * made through this wrapper, or through the iterators and sublists it returns, therefore change
 * that underlying list. The recorded type is only stored and handed back by getType; nothing
 * checks elements against it.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TypedList<E> implements Serializable, List<E> {
   
   static final long serialVersionUID = 1L;
   
   /**
    * Serializing the wrapper also serializes this list, so serialization works only if the wrapped
    * list is itself serializable.
    */
   private final List<E> d_list;
   private final Class<E> d_type;
   
   public TypedList(List<E> baseList, Class<E> type) {
      d_list = baseList;
      d_type = type;
   }
   
   public Class<E> getType() {
      return d_type;
   }

   @Override
   public int size() {
      return d_list.size();
   }

   @Override
   public boolean isEmpty() {
      return d_list.isEmpty();
   }

   @Override
   public boolean contains(Object arg0) {
      return d_list.contains(arg0);
   }

   @Override
   public Iterator<E> iterator() {
      return d_list.iterator();
   }

   @Override
   public Object[] toArray() {
      return d_list.toArray();
   }

   @Override
   public <T> T[] toArray(T[] arg0) {
      return d_list.toArray(arg0);
   }

   @Override
   public boolean add(E arg0) {
      // No check against d_type is made here or in the other insertion methods.
      return d_list.add(arg0);
   }

   @Override
   public boolean remove(Object arg0) {
      return d_list.remove(arg0);
   }

   @Override
   public boolean containsAll(Collection<?> arg0) {
      return d_list.containsAll(arg0);
   }

   @Override
   public boolean addAll(Collection<? extends E> arg0) {
      return d_list.addAll(arg0);
   }

   @Override
   public boolean addAll(int arg0, Collection<? extends E> arg1) {
      return d_list.addAll(arg0, arg1);
   }

   @Override
   public boolean removeAll(Collection<?> arg0) {
      return d_list.removeAll(arg0);
   }

   @Override
   public boolean retainAll(Collection<?> arg0) {
      return d_list.retainAll(arg0);
   }

   @Override
   public void clear() {
      d_list.clear();
   }

   @Override
   public E get(int arg0) {
      return d_list.get(arg0);
   }

   @Override
   public E set(int arg0, E arg1) {
      return d_list.set(arg0, arg1);
   }

   @Override
   public void add(int arg0, E arg1) {
      d_list.add(arg0, arg1);
   }

   @Override
   public E remove(int arg0) {
      return d_list.remove(arg0);
   }

   @Override
   public int indexOf(Object arg0) {
      return d_list.indexOf(arg0);
   }

   @Override
   public int lastIndexOf(Object arg0) {
      return d_list.lastIndexOf(arg0);
   }

   @Override
   public ListIterator<E> listIterator() {
      return d_list.listIterator();
   }

   @Override
   public ListIterator<E> listIterator(int arg0) {
      return d_list.listIterator(arg0);
   }

   /**
    * Returns the wrapped list's own sublist view, not a TypedList, so the element type is not
    * carried along.
    */
   @Override
   public List<E> subList(int arg0, int arg1) {
      return d_list.subList(arg0, arg1);
   }
}
