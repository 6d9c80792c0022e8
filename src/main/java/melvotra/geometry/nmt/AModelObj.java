package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.geometry.AABox;

/**
 * Base of the model's vertices, edges and faces: group ids and bounds. The links back from a vertex or
 * edge to its users are transient; {@link Model} writes them flat after the objects through
 * {@link #writeTopology} so that serialising a large model does not recurse through the whole graph.
 */
public abstract class AModelObj implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** sorted group ids; the array is shared and never modified in place */
	public int[] groups = new int[0];

	public void addGroup(int id) {
		groups = NmtUtil.mergeGroupIds(groups, new int[] { id });
	}

	public void addGroups(int[] ids) {
		groups = NmtUtil.mergeGroupIds(groups, ids);
	}

	public void removeGroups(int[] ids) {
		for (int id : ids)
			groups = NmtUtil.removeGroupId(groups, id);
	}

	public boolean partOfGroup(int id) {
		return NmtUtil.findGroup(groups, id);
	}

	public abstract AABox getBounds();

	/** Writes the transient links to other model objects */
	public void writeTopology(ObjectOutputStream out) throws IOException {
		// faces keep their loops in the default serial form
	}

	/** Reads what {@link #writeTopology} wrote with version ver */
	public void readTopology(ObjectInputStream in, Model.Version ver) throws IOException, ClassNotFoundException {
		// faces keep their loops in the default serial form
	}

	@Override
	public AModelObj clone() {
		try {
			return (AModelObj) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
