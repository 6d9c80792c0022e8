/*
 * Describes which transforms a geometry may accept, through four fixed constraints and a composite
 * that requires all of its members. group merges several constraints into the smallest equivalent
 * form. describeRules gathers user-facing texts that explain what a rejected transform must
 * change.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import melvotra.Intl;
import melvotra.geometry.objs.transform.TransformInfo;

public interface IDOF {

	public boolean accept(TransformInfo ti);

	/** add rules to a set; rules describe things that must be done to the transform to make it acceptable */
	public void describeRules(Set<String> rules);

	/**
	 * Accepts everything and adds no rules, which makes it the neutral result of group.
	 */
	final static IDOF FREE = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			return true;
		}
		@Override
		public void describeRules(Set<String> rules) {
		}
		@Override
		public String toString() {
			return "FREE";
		}
	};

	final static IDOF ALIGNED = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			return GeomUtil.isAxisAligned(ti, 1e-6);
		}
		@Override
		public void describeRules(Set<String> rules) {
			rules.add( Intl.intl("Rotation must be in 90 degree increments about the X, Y, or Z axis.") );
		}
		@Override
		public String toString() {
			return "ALIGNED";
		}
	};

	final static IDOF NONE = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			return GeomUtil.isTranslateScaleOnly(ti, 1e-6);
		}
		@Override
		public void describeRules(Set<String> rules) {
			rules.add( Intl.intl("Rotation and mirroring are not allowed.") );
		}
		@Override
		public String toString() {
			return "NONE";
		}
	};

	final static IDOF INVERTIBLE = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			return ti.isInvertible();
		}
		@Override
		public void describeRules(Set<String> rules) {
			rules.add( Intl.intl("Transformation must be invertible." ) );
		}
		@Override
		public String toString() {
			return "INVERTIBLE";
		}
	};

	/**
	 * An empty collection gives FREE, and a single entry is returned as is. Otherwise nested
	 * composites are flattened into a set, so duplicates collapse. For example, group(ALIGNED,
	 * ALIGNED) returns ALIGNED, since the constants compare by identity.
	 */
	public static IDOF group(Collection<? extends IDOF> dofs) {
		if (dofs.isEmpty()) {
			return FREE; // nothing restricts dof
		}
		if (dofs.size() == 1) {
			return dofs.iterator().next();
		}
		Set<IDOF> dofSet = new HashSet<>();
		CompositeDOF.flatten(dofs, dofSet);
		if (dofSet.isEmpty()) {
			return FREE; // nothing restricts dof
		}
		if (dofSet.size() == 1) {
			return dofSet.iterator().next();
		}
		return new CompositeDOF(dofSet);
	}

	public static IDOF group(IDOF... dofs) {
		return group( Arrays.asList(dofs) );
	}

	public static class CompositeDOF implements IDOF {
		public final Set<? extends IDOF> dofs;
		private CompositeDOF(Set<? extends IDOF> dofs) {
			this.dofs = dofs;
		}
		/**
		 * Recurses into composite members, so result receives only non-composite constraints.
		 */
		public static void flatten(Collection<? extends IDOF> dofs, Collection<IDOF> result) {
			for(IDOF dof : dofs) {
				if (dof instanceof CompositeDOF) {
					flatten(((CompositeDOF)dof).dofs, result);
				} else {
					result.add(dof);
				}
			}
		}
		@Override
		public int hashCode() {
			// Built from the member set, matching equals, which compares exact class and set
			// contents.
			return 0xFA923F ^ dofs.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null || !obj.getClass().equals(getClass())) return false;
			CompositeDOF dof = (CompositeDOF)obj;
			return dof.dofs.equals(dofs);
		}
		@Override
		public boolean accept(TransformInfo ti) {
			// A transform passes only if every member accepts it; describeRules below collects
			// every member's rules, and the set drops repeated texts.
			for(IDOF dof : dofs) {
				if (!dof.accept(ti)) {
					return false;
				}
			}
			return true;
		}
		@Override
		public void describeRules(Set<String> rules) {
			for(IDOF dof : dofs) {
				dof.describeRules(rules);
			}
		}
	}

	/**
	 * True for ALIGNED itself or for a composite with ALIGNED anywhere in its nesting; any other
	 * constraint gives false.
	 */
	public static boolean isAligned(IDOF dof) {
		if (dof == IDOF.ALIGNED) {
			return true;
		} else if (dof instanceof CompositeDOF) {
			for(IDOF dof2 : ((CompositeDOF)dof).dofs) {
				if (isAligned(dof2)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

}
