/*
 * Restricts a property set to a fixed collection of properties. Reads of other properties give
 * null, writes to them are ignored, and equality and hashing are computed over the fixed
 * properties.
 */
package melvotra.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An <code>KnownPropertySet</code> is always defined for a set of properties,
 *   and will only allow gets and assignments for those properties.
 */
public class KnownPropertySet extends PropertySet
{
	private static final long serialVersionUID = 1L;
	
	//----------------------------------------------------------------------------------------------------
	
	public final Set<? extends Prop<?>> props;
	
	//----------------------------------------------------------------------------------------------------
	
	@SafeVarargs
	public KnownPropertySet(Prop<?>... props) {
		this(Sets.fromArrayHS(props));
	}
	
	public KnownPropertySet(Collection<? extends Prop<?>> props) {
		// A Set argument is kept as is, not copied, so later changes to it change which properties
		// are allowed.
		this(props instanceof Set ? (Set<? extends Prop<?>>)props : new HashSet<>(props));
	}
	
	public KnownPropertySet(Set<? extends Prop<?>> props) {
		this.props = props;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	@Override
	public <T> T get(Prop<T> prop)
	{
		if (!props.contains(prop)) return null;
		return super.get(prop);
	}
	
	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		if (!props.contains(prop)) return;
		super.set(prop, val);
	}
	
	//----------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Requires exactly the same class, so an instance of any other class, subclasses included,
		// is never equal.
		if (obj == null || !getClass().equals(obj.getClass())) return false;
		
		PropertySet other = (PropertySet) obj;
		// Hands compare this set's own known properties along with the other set.
		return compare(other, this.props);
	}
	
	@Override
	public int hashCode() {
		return hash(props);
	}
}
