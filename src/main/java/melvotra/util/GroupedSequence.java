/*
 * Builds an ordered tree in which each node carries an id, a sequence number and user data, and
 * keeps its children in a map keyed by id. Children are ordered only by seq: listing sorts them
 * ascending, and traverse walks the tree depth first, visiting each node before its children and
 * siblings in ascending seq. The add overloads differ only in how a missing id or seq is filled
 * in, using a random UUID or a free seq number.
 */
package melvotra.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class GroupedSequence 
{
	public final String id;  // Value ids should be unique between this and its children
	public final int seq;    // seq values should be unique among siblings (within a group)
	public final Object data;  // User data
	
	/**
	 * The map's own order carries no meaning, so every ordered view sorts by seq.
	 */
	private final Map<String,GroupedSequence> d_nodes;

	//----------------------------------------------------------------------------------------------------
	
	public GroupedSequence(String name, int seq, Object data) {
		id = name;
		this.seq = seq;
		this.data = data;
		d_nodes = new HashMap<String,GroupedSequence>();
	}
	
	//----------------------------------------------------------------------------------------------------

	public GroupedSequence add(GroupedSequence node) {
		// With assertions off, a duplicate id silently replaces the earlier child.
		assert !d_nodes.containsKey(node.id): "Duplicate id";
		d_nodes.put(node.id, node);
		return node;
	}

	public GroupedSequence add(String id, int seq, Object data) {
		GroupedSequence node = new GroupedSequence(id, seq, data);
		return add(node);
	}
	
	public GroupedSequence add(String id, Object data) {
		// Appends after the highest existing seq: children with seq 0 and 5 give 6, and a node
		// with no children gives 0.
		return add(id, localMaxSeq(), data);
	}
	
	public GroupedSequence add(int seq, Object data) {
		// The requested seq is only a starting point; if it is taken, the next free value above it
		// is used.
		return add(UUID.randomUUID().toString(), nextSeq(seq), data);
	}

	public GroupedSequence add(Object data) {
		return add(UUID.randomUUID().toString(), localMaxSeq(), data);
	}
	
	/**
	 * Adds the specified data elements with contiguous sequence values, starting at <code>startSeq</code>.
	 */
	public GroupedSequence addAll(int startSeq, Object... data) {
		int nextSeq = startSeq;
		for (Object obj : data) {
			// Each element starts one past the seq actually assigned, so occupied values are
			// skipped: with children at 1 and 2, addAll(0, a, b, c) assigns 0, 3 and 4.
			nextSeq = add(nextSeq, obj).seq+1;
		}
		return this;
	}
	
	private int nextSeq(int n) {
		Integer[] existing = d_nodes.values().stream().
				map(node -> node.seq).
				sorted().
				toArray(size -> new Integer[size]);
		int current = n;
		// Walks upward from n until the binary search misses; with seqs {0, 1, 3} and n = 0 this
		// returns 2.
		while (0 <= Arrays.binarySearch(existing, current)) {
			++current;
		}
		return current;
	}
	
	private int localMaxSeq() {
		Optional<GroupedSequence> max = d_nodes.values().stream().
				max(Comparator.comparingInt(node -> node.seq));
		return max.isPresent() ? max.get().seq+1 : 0;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	public GroupedSequence getNode(String id) {
		// With assertions off, an unknown id returns null.
		assert d_nodes.containsKey(id): "Node ID not found.";
		return d_nodes.get(id);
	}

	public List<GroupedSequence> getChildNodes() {
		List<GroupedSequence> sorted = new ArrayList<GroupedSequence>(d_nodes.values());
		Collections.sort(sorted, (a, b) -> Integer.compare(a.seq, b.seq));
		return sorted;
	}
	
	private List<GroupedSequence> getNodesRev() {
		List<GroupedSequence> sorted = new ArrayList<GroupedSequence>(d_nodes.values());
		Collections.sort(sorted, (a, b) -> -Integer.compare(a.seq, b.seq));
		return sorted;
	}
	
	//----------------------------------------------------------------------------------------------------

	public void traverse(Consumer<Triplet> func)
	{
		Deque<Triplet> queue = new ArrayDeque<Triplet>();
		// The root is visited at level 0 with a null parent.
		queue.add(new Triplet(0, null, this));
		
		while (!queue.isEmpty()) {
			Triplet obj = queue.removeFirst();
			func.accept(obj);
			
			// Children are pushed onto the front in descending seq, so the lowest seq is popped
			// next, giving a depth-first pre-order walk rather than a breadth-first one.
			obj.current.getNodesRev().forEach(child -> {
				queue.addFirst(new Triplet(obj.level+1, obj.current, child));
			});
		}
	}
	
	public <T> void traverseByType(Class<T> type, BiConsumer<Triplet,T> func)
	{
		traverse(trip -> {
			// Nodes whose data is null or of another type are skipped, but their children are
			// still visited.
			if (!type.isInstance(trip.current.data)) return;
			func.accept(trip, type.cast(trip.current.data));
		});
	}

	//----------------------------------------------------------------------------------------------------
	
	public static class Triplet {
		public final int level;
		public final GroupedSequence parent, current;
		
		public Triplet(int level, GroupedSequence parent, GroupedSequence current) {
			this.level = level;
			this.parent = parent;
			this.current = current;
		}
	}

	//----------------------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		return id;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	public String toStringTree()
	{
		final StringBuilder sb = new StringBuilder();
		
		traverse(t -> 
		{
			// Indents by padding the seq to a width of three characters per level.
			String seq = t.level > 0 ? 
					String.format("%"+(3*t.level)+"s", t.current.seq) :
						String.valueOf(t.current.seq);
			String clazz = t.current.data != null ? 
					t.current.data.getClass().getSimpleName() : "null";
			
			final String line = String.format("%s: %s (%s)%n", seq, t.current.id, clazz);
			sb.append(line);
		});
		
		return sb.toString();
	}
}
