package melvotra.util;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Stack with separate caps for items d_isMajor accepts and for the rest; overflow evicts from the
 * bottom. The predicate must give the same answer for an item on every call, or the counts drift
 * from the contents.
 */
public class MajorMinorBoundedStack<T> {
	private final Vector<T> d_items;
	private final Predicate<T> d_isMajor;
	private int d_majorLimit;
	private int d_minorLimit;
	private int d_majorCount=0;
	private int d_minorCount=0;

	public MajorMinorBoundedStack(int majorLimit, int minorLimit, Predicate<T> isMajor) {
		d_items=new Vector<T>();
		d_isMajor=isMajor;
		d_majorLimit=majorLimit;
		d_minorLimit=minorLimit;
	}

	public int size() { return d_items.size(); }

	/** @return Unmodifiable view of the stack items, oldest first */
	public List<T> toList() {
		return Collections.unmodifiableList(d_items);
	}

	public void clear() {
		d_items.clear();
		d_majorCount=0;
		d_minorCount=0;
	}

	public T pop() {
		// Throws ArrayIndexOutOfBoundsException on an empty stack.
		final T popped=d_items.remove(size()-1);
		if (d_isMajor.test(popped)) {
			--d_majorCount;
		} else {
			--d_minorCount;
		}
		return popped;
	}

	public T peek() { return d_items.get(size()-1); }

	public void push(T item) {
		// reserve space by forcing existing items to pop if necessary following premise:
		//  newer items are more important than older items, so "making space" by
		//  removing older items as new ones are added guarantees that the newly pushed
		//  item remains in the stack at the cost of potential older items
		if (d_isMajor.test(item)) {
			// A cap one lower leaves room for the new item. E.g. majorLimit 3 with 3 majors evicts
			// until 2 remain, and any minors below the oldest major are evicted on the way.
			enforceLimit(d_majorLimit-1, d_minorLimit); // force newer item to be valid
			++d_majorCount;
		} else {
			enforceLimit(d_majorLimit, d_minorLimit-1); // force newer item to be valid
			++d_minorCount;
		}
		d_items.add(item);
	}

	public void setLimit(int majorLimit, int minorLimit) {
		d_majorLimit=majorLimit;
		d_minorLimit=minorLimit;
		// Lowering a limit evicts at once, oldest first.
		enforceLimit(majorLimit, minorLimit);
	}

	// -- impl --

	// removes oldest items until both counts are within the given limits
	private void enforceLimit(int majorLimit, int minorLimit) {
		while (d_majorCount > majorLimit || d_minorCount>minorLimit) {
			final T removed=d_items.remove(0);
			if (d_isMajor.test(removed)) {
				--d_majorCount;
			} else {
				--d_minorCount;
			}
		}
	}

	@Override
	public String toString() { return d_items.toString(); }
}
