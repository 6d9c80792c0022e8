package melvotra.util;

import java.util.Enumeration;

/** Double ended queues of elements. */
public interface Queue {
   /**
    * A queue holding each element once and at most a maximum number of elements: inserting an
    * element already held moves it, and elements beyond the maximum drop off the far end.
    */
   public static class UniqQImpl implements Queue {
      private final java.util.LinkedList<Object> d_list = new java.util.LinkedList<>();
      private int d_maxSize;

      public UniqQImpl(int maxSize) {
         d_maxSize = maxSize;
      }

      public void setMaxSize(int maxSize) {
         d_maxSize = maxSize;
         while (d_list.size() > d_maxSize)
            d_list.removeLast();
      }

      public void insertFirst(Object obj) {
         d_list.remove(obj);
         d_list.addFirst(obj);
         if (d_list.size() > d_maxSize)
            d_list.removeLast();
      }

      public void insertLast(Object obj) {
         d_list.remove(obj);
         d_list.addLast(obj);
         if (d_list.size() > d_maxSize)
            d_list.removeFirst();
      }

      public boolean removeElement(Object obj) {
         return d_list.remove(obj);
      }

      public int size() {
         return d_list.size();
      }

      public Enumeration<Object> elements() {
         return java.util.Collections.enumeration(d_list);
      }

      public void clear() {
         d_list.clear();
      }
   }
}
