package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * An IPropsSrc which can be used to build up a sequence of primitive properties. Runs of equal
 * props are coalesced into ranges. Use {@link #add(IPrimProps, int)} to add the first/more
 * primitive properties.
 */
public class PropsBuilder implements IPropsSrc {

  static final long serialVersionUID = 1L;

  /**
   * Single IPrimProps entries and RangeEntry's, in order. A RangeEntry sits at its lix.
   */
  private final ArrayList<Object> d_props = new ArrayList<>();
  /**
   * Ranges in creation order, so sorted by gmin. Each RangeEntry is the same object held in
   * d_props, so growing its gmax is seen in both lists.
   */
  private final ArrayList<RangeEntry> d_ranges = new ArrayList<>();

  @Override
  public IPropsSrc subset(int begin, int length){
    // The whole builder is returned as is, and a one-element subset is always uniform.
    if (begin == 0 && length == size())
      return this;
    if (length == 1)
      return new UniformProps(get(begin));
    // if uniform, subsets are uniform so scoop entire range
    int endIx = begin + length - 1;
    RangeEntry entry = getPreviousRangeEntry(begin);
    // The nearest range starts at or before begin. If begin and endIx both lie at or below its
    // gmax, the whole subset falls inside that one range.
    if (entry != null && begin <= entry.gmax && endIx <= entry.gmax)
      return new UniformProps(entry.props);
    // else, pack up a subset view
    return new PropsSubList(this, begin, length);
  }

  public void add(IPropsSrc src, int count) {
    if (src instanceof UniformProps)
      add(src.get(0), count);
    else if (src instanceof PropsBuilder) {
      int remaining = count;
      PropsBuilder builder = (PropsBuilder) src;
      // Entries are replayed in order, and a range is cut short once count is reached. If count
      // exceeds the source's size, only the source's props are added.
      for (Object p : builder.d_props) {
        if (remaining == 0)
          return;
        if (p instanceof IPrimProps) {
          add((IPrimProps) p);
          remaining -= 1;
        } else {
          RangeEntry re= (RangeEntry)p;
          int toAdd= Math.min(remaining, re.gmax - re.gmin + 1);
          add(re.props, toAdd);
          remaining -= toAdd;
        }
      }
    } else
      for (int m = 0; m < count; m++)
        add(src.get(m));
  }

  /**
   * Adds a single primitive prop. If the last primitive prop added is equal to the given prop,
   * the given prop is coalesced by implicitly increasing the range (no need for caller
   * to {@link #finalizeProps()}). Otherwise, the prop is appended.
   */
  public void add(IPrimProps props) {
    add(props,1);
  }

  /**
   * Adds one or more prim props of the same type. Coalesces when possible.
   */
  public void add(IPrimProps props, int numPrims) {
    // Zero or negative counts add nothing.
    if (numPrims <= 0)
      return;
    if (!d_props.isEmpty()) {
      // if possibly coalesces..
      Object prev = d_props.get(d_props.size() - 1);
      if (prev instanceof RangeEntry) {
        if (((RangeEntry) prev).props.equals(props)) {
          // previous range is same as given props, so just update range of previous
          RangeEntry re = (RangeEntry) prev;
          // Extending the last range also grows size(), since size() is derived from the last
          // range's gmax.
          re.gmax += numPrims;
          return;
        }
      } else if (prev.equals(props)) {
        // previous entry is not a range, but is equal to the given item
        // so start a range at previous item
        int currSize = size();
        // Turns the previous single entry into a range starting at its global index. Example: size
        // 3 and numPrims 4 give gmin 2 and gmax 6, stored at the previous entry's local index.
        RangeEntry re = new RangeEntry(props, currSize - 1, currSize + numPrims - 1,
            d_props.size() - 1);
        d_props.set(re.lix, re); // replace prev entry lix with range item
        d_ranges.add(re); // add new item to range item list
        return;
      }
    }
    // else, simply append the given props to the end
    if (numPrims == 1)
      d_props.add(props);
    else {
      int lix = d_props.size();
      int gmin = size();
      int gmax = gmin + numPrims - 1;
      RangeEntry re = new RangeEntry(props, gmin, gmax, lix);
      d_ranges.add(re);
      d_props.add(re);
    }
  }

  /**
   * Flattens the property list, expanding element ranges.
   * @param count  number of prim props to flatten.
   */
  @Override
  public IPrimProps[] flatten(int count) {
    // If count exceeds size(), the trailing slots stay null, and a smaller count truncates.
    IPrimProps flat[]= new IPrimProps[count];
    int ix= 0;
    for (Object o : d_props) {
      if (ix >= count)
        break;
      if (o instanceof IPrimProps)
        flat[ix++]= (IPrimProps) o;
      else {
        RangeEntry re= (RangeEntry) o;
        int max= Math.min(re.gmax, count-1);
        while (ix <= max)
          flat[ix++]= re.props; // fill in range
      }
    }
    return flat;
  }

  public int size() {
    if (d_ranges.isEmpty())
      return d_props.size();
    // Every entry after the last range is a single prop. Example: a range at lix 2 covering 2..5
    // with one single after it gives 4 entries, diff 2, size 5 + 2 = 7.
    RangeEntry lastRange = d_ranges.get(d_ranges.size() - 1);
    int diff = d_props.size() - lastRange.lix;
    return lastRange.gmax + diff;
  }

  /**
   * Translate global index to the local index to prop list.
   */
  protected int getLocalIx(int gix) {
    int reix = getPreviousRangeEntryIx(gix);
    if (reix == -1)
      return gix;
    RangeEntry re = d_ranges.get(reix);
    if (gix <= re.gmax)
      return re.lix; // within range
    // else, entries after the range are single props, so the distance past gmax
    // can be added to lix
    return gix - re.gmax + re.lix;
  }

  /**
   * An index past the end resolves to the last prop rather than throwing.
   */
  @Override
  public IPrimProps get(int ix) {
    ix = Math.min(getLocalIx(ix), // resolve local index from global index
        d_props.size() - 1); // clamp to the last entry as a safeguard
    Object obj = d_props.get(ix);
    return obj instanceof RangeEntry ? ((RangeEntry) obj).props : (IPrimProps) obj;
  }


  /**
   * Returns the number of equal prim props in a row starting at startix (for partial
   * instancing, or overall uniformity optimizations), not exceeding maxCount.
   */
  @Override
  public int getUniformCount(int startix, int maxCount) {
    return Math.min(getUniformCount(startix), maxCount);
  }

  /**
   * Returns the uniform prim props range length beginning with given starting index.
   */
  public int getUniformCount(int startix) {
    RangeEntry re = getPreviousRangeEntry(startix);
    // A startix equal to gmax falls through to 1, which is the same count.
    if (re != null && startix < re.gmax)
      return re.gmax - startix + 1;
    return 1;
  }

  /**
   * Finds the range starting at or before the given index. Returns null if there is none.
   */
  private RangeEntry getPreviousRangeEntry(int ix) {
    int reix = getPreviousRangeEntryIx(ix);
    return reix < 0 ? null : d_ranges.get(reix);
  }

  private int getPreviousRangeEntryIx(int ix) {
    if (d_ranges.isEmpty())
      return -1;
    // This works because RangeEntry compares its gmin against an Integer key. An exact hit is a
    // range starting at ix; otherwise the insertion point minus one is the last range starting
    // before ix.
    int rangeix = Collections.binarySearch(d_ranges, ix); // find a range that starts near or contains ix
    if (rangeix < 0) {
      // adjust to previous range index
      rangeix = -rangeix - 1;
      if (rangeix == 0)
        return -1;
      rangeix--;
    }
    return rangeix;
  }

  /**
   * Produces a finalized props object from the contents of the builder. If there is only one
   * entry (single prop or range), a UniformProps is returned. If no ranges were found, a
   * FlattenedProps is returned. Otherwise, this builder is returned.
   * <p>
   * Props after this is called should be treated as read only.
   */
  public IPropsSrc finalizeProps() {
    // An empty builder falls through to an empty FlattenedProps.
    if (d_props.size() == 1) {
      Object props = d_props.get(0);
      IPrimProps p = props instanceof RangeEntry ? ((RangeEntry) props).props : (IPrimProps) props;
      return new UniformProps(p);
    }
    if (d_ranges.isEmpty()) {
      // no ranges, create FlattenedProps
      IPrimProps props[] = new IPrimProps[d_props.size()];
      // With no ranges, every entry is a single IPrimProps.
      for (int m = 0; m < props.length; m++)
        props[m] = (IPrimProps) d_props.get(m);
      return new FlattenedProps(props);
    }
    // else, finalize this object
    d_props.trimToSize();
    d_ranges.trimToSize();
    return this;
  }

  /**
   * Iterator. Treat as read only or use with caution.
   *
   * @see #finalizeProps()
   */
  @Override
  public Iterator<IPrimProps> iterator() {
    final int size = size();
    return new Iterator<IPrimProps>() {
      private int d_ix = 0;
      private int d_entryIx = 0;

      @Override
      public boolean hasNext() {
        return d_ix < size;
      }

      @Override
      public IPrimProps next() {
        d_ix += 1;
        // d_ix already counts the prop being returned, so the iterator stays on a range entry
        // until the prop at global index gmax has been returned.
        Object prop = d_props.get(d_entryIx);
        if (prop instanceof RangeEntry) {
          RangeEntry re = (RangeEntry) prop;
          if (d_ix > re.gmax)
            d_entryIx += 1;
          return re.props;
        } else {
          d_entryIx += 1;
          return (IPrimProps) prop;
        }
      }
    };
  }

  /**
   * RangeEntry is used to collect identical sequential props into a range covering global
   * indices gmin..gmax, stored at local index lix. The upper range is incremented as long as
   * new props match the range.
   */
  private static class RangeEntry implements Comparable<Integer>, Serializable {

    static final long serialVersionUID = 1L;

    public final IPrimProps props;
    public final int gmin;
    public int gmax;
    public final int lix;

    public RangeEntry (IPrimProps props, int gmin, int gmax, int lix) {
      this.props = props;
      this.gmin = gmin;
      this.gmax = gmax;
      this.lix = lix;
    }

    /**
     * Orders a range by its start index alone, against the global index key passed to
     * binarySearch.
     */
    @Override
    public int compareTo(Integer o) {
      return gmin - o;
    }
  }

}
