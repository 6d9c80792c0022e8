package melvotra.scene3d.navtools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.picking.IsectInfo;

/** The result of snapping the cursor: where it was, what it snapped to, and the snaps meeting the constraint. */
public class SnapInfo
{
   public final long time;
   /** Cursor location in view screen coordinates. */
   public final Point2d referenceSnapSc;
   /** Cursor location on the constraint, in world coordinates. */
   public final Point3d referenceSnap;
   /** Geometry snaps found under the cursor. */
   public final Collection<IsectInfo> snaps;
   /** Snaps that meet the constraint, best first; empty if the cursor can't be placed. */
   public final List<IsectInfo> constrained;

   public SnapInfo(long time, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> snaps,
      Collection<IsectInfo>[] constrained)
   {
      this.time = time;
      this.referenceSnapSc = referenceSnapSc;
      this.referenceSnap = referenceSnap;
      this.snaps = snaps != null ? snaps : Collections.emptyList();
      List<IsectInfo> all = new ArrayList<>();
      for (Collection<IsectInfo> c : constrained) if (c != null) all.addAll(c);
      this.constrained = Collections.unmodifiableList(all);
   }

   /** The location the cursor finally snapped to. */
   public Point3d getFinalSnapLocation()
   {
      return constrained.isEmpty() ? referenceSnap : constrained.get(0).isectPoint;
   }
}
