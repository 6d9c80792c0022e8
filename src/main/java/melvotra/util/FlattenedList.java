package melvotra.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list that iterates over other lists in sequence.
 * Value of this list is computed lazily -- it reflects the values that the
 * lists being iterated over return on iteration.
 *
 * The lists that are being traversed through cannot be null, though they can be empty.
 *
 * There may be dangers with modifying the underlying lists and their values.
 * This class does not attempt to track if a list has been modified and adjust accordingly.
 * Thus the {@link #indexOf} and similar methods may return wrong values.
 */
public class FlattenedList<ElemT> extends AbstractList<ElemT> {

  /**
   * The lists being iterated over.
   */
  private final List<? extends List<ElemT>> d_lists;

  /**
   * The offsets of each underlying lists with respect to the gross list.
   * If there are `n` lists, has length `n`.
   *
   * `offsets[i] = offsets[i - 1] + d_lists.get(i - 1).size()` -- the offset of list `i`
   * is the index in the gross list of the first element in it.
   *
   * `offsets[0] = 0`.
   *
   * Computed lazily on first use and then cached.
   */
  private int[] d_offsets;

  /**
   * The size of the gross list, as calculated by summing the sizes of the underlying lists.
   *
   * Cached.
   */
  private Integer d_count;

  public FlattenedList(List<? extends List<ElemT>> lists) {
    d_lists = lists;
  }

  private synchronized void cacheOffsets() {
    if (d_offsets != null) {
      return;
    }

    // For example, sizes [2, 0, 3] give offsets [0, 2, 2] and count 5. Built only once, so later
    // size changes in the lists are not reflected.
    d_offsets = new int[d_lists.size()];
    int offset = 0;
    for (int m = 0; m < d_lists.size(); m++) {
      d_offsets[m] = offset;
      offset += d_lists.get(m).size();
    }
    d_count = offset;

  }

  @Override
  public ElemT get(int primIx) {
    cacheOffsets();

    // On an exact hit among equal offsets binarySearch may return any of them. The loop below
    // moves to the last, which is non-empty unless it is the final list.
    int ix = Arrays.binarySearch(d_offsets, primIx);
    // On a miss binarySearch returns -(insertion point) - 1, so -ix - 2 is the last list whose
    // offset is below primIx. With offsets [0, 2, 2], primIx 1 gives -2, then ix 0.
    if (ix < 0) {
      ix = -ix - 2;
    }
    // Skip empty lists that share the same offset.
    while (ix >= 0 && ix + 1 < d_offsets.length && d_offsets[ix + 1] == d_offsets[ix]) {
      ix++;
    }
    // A negative primIx, or having no lists at all, leaves -1 here. With assertions off, the array
    // access below then throws.
    assert ix >= 0;

    final int offset = d_offsets[ix];
    // An index at or past size lands in the last list, whose own get is then out of range.
    return d_lists.get(ix).get(primIx - offset);
  }

  @Override
  public int size() {
    cacheOffsets();
    return d_count;
  }

  @Override
  public Iterator<ElemT> iterator() {
    return new It();
  }

  @Override
  public ListIterator<ElemT> listIterator(int index) {
    return new ListIt(index);
  }

  private class It implements Iterator<ElemT> {

    private final Iterator<? extends List<ElemT>> d_suppliersIt;
    private Iterator<ElemT> d_supplierIt = null;

    private It() {
      d_suppliersIt = d_lists.iterator();
      // Invariant: d_supplierIt has a next element unless every remaining list is empty, so
      // hasNext only asks the current iterator.
      prefetchNext();

      // Null only when d_lists itself is empty. If all lists are empty it holds the last list's
      // exhausted iterator.
      if (d_supplierIt == null) {
        d_supplierIt = Collections.emptyIterator();
      }
    }

    @Override
    public boolean hasNext() {
      return d_supplierIt.hasNext();
    }

    @Override public ElemT next() {
      final ElemT next = d_supplierIt.next();
      // Advance as soon as the current list runs out, to keep the invariant hasNext relies on.
      if (!d_supplierIt.hasNext()) {
        prefetchNext();
      }
      return next;
    }

    private void prefetchNext() {
      while (d_suppliersIt.hasNext()) {
        var supplier = d_suppliersIt.next();
        d_supplierIt = supplier.iterator();
        if (d_supplierIt.hasNext()) { // If the supplier isn't empty, we have next, and can stop.
          break;
        }
      }
    }

  }

  private class ListIt implements ListIterator<ElemT> {

    private final ListIterator<? extends List<ElemT>> d_suppliersIt;
    private ListIterator<ElemT> d_supplierIt;

    /**
     * Creates an iterator positioned before the element at {@code index} of the gross list.
     * The iterator over the lists is kept just past the list currently being iterated.
     */
    private ListIt(int index) {

      // Also covers an empty d_lists, where the offset search would find nothing.
      if (index == 0) {
        // If at start of whole list, instantiate / prefetch "normally".

        d_supplierIt = null;
        d_suppliersIt = d_lists.listIterator();

        prefetchNext();

        if (d_supplierIt == null) {
          d_supplierIt = Collections.emptyListIterator();
        }
        return;
      }

      // Find ix of the list the index is "in".

      cacheOffsets();

      // Same search and empty-list skip as get.
      int ix = Arrays.binarySearch(d_offsets, index);
      if (ix < 0) {
        // The index intersects the middle of the list at ix.
        ix = -ix - 2;
      }
      // Skip empty lists that share the same offset.
      while (ix >= 0 && ix + 1 < d_offsets.length && d_offsets[ix + 1] == d_offsets[ix]) {
        ix++;
      }
      assert ix >= 0;

      // Now, move into the appropriate list.

      d_suppliersIt = d_lists.listIterator(ix + 1);

      // d_suppliersIt is left at ix + 1 so nextIndex can read ix back as nextIndex() - 1. Thanks
      // to the skip above, d_supplierIt has a next element unless index equals size, so no
      // prefetch is needed.
      final int offset = d_offsets[ix];
      d_supplierIt = d_lists.get(ix).listIterator(index - offset);
    }

    @Override
    public boolean hasNext() {
      return d_supplierIt.hasNext();
    }

    @Override public ElemT next() {
      final ElemT next = d_supplierIt.next();
      if (!d_supplierIt.hasNext()) {
        prefetchNext();
      }
      return next;
    }

    private void prefetchNext() {
      // Prepare d_supplier so that the next time .next is called, it will be from the next non-empty list.
      while (d_suppliersIt.hasNext()) {
        var supplier = d_suppliersIt.next();
        d_supplierIt = supplier.listIterator();
        if (d_supplierIt.hasNext()) { // If the supplier isn't empty, we have next, and can stop.
          break;
        }
      }
    }

    @Override
    public int nextIndex() {
      // The list iterator sits just past the list being read, so this is that list's index.
      final int offset = d_suppliersIt.nextIndex() - 1;
      // Only -1 when d_lists is empty. Otherwise construction always steps past at least one list.
      if (offset == -1) {
        // Is the first spot in the list
        return 0;
      }

      cacheOffsets();
      // For example, with sizes [2, 3] after three next calls, list 1 has offset 2 and inner index
      // 1, giving 3.
      return d_offsets[offset] + d_supplierIt.nextIndex();
    }

    @Override public boolean hasPrevious() {
      // Only forward traversal is supported. ListIterator still requires these methods to exist.
      throw new UnsupportedOperationException();
    }

    @Override public ElemT previous() {
      throw new UnsupportedOperationException();
    }

    @Override public int previousIndex() {
      throw new UnsupportedOperationException();
    }

    @Override public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override public void set(ElemT e) {
      throw new UnsupportedOperationException();
    }

    @Override public void add(ElemT e) {
      throw new UnsupportedOperationException();
    }

  }

}
