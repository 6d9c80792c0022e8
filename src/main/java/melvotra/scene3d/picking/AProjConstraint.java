package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.Pair;

/** A constraint that snaps by projecting points onto itself. */
abstract class AProjConstraint implements ISnapConstraint
{
   /** Projects p onto this constraint along dir (or to the nearest point when dir is null); null if it can't. */
   protected abstract Point3d project(Point3d p, Vector3d dir);

   /** Point of this constraint nearest to the ray, or null. */
   protected abstract Point3d nearestToRay(Point3d rayBegin, Vector3d rayDir);

   protected abstract GeomType getType();

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p)
   {
      Point3d q = project(p, null);
      if (q == null) return Collections.emptyList();
      return Collections.singletonList(new IsectInfo(getType(), this, q, null, null, IPrimElements.NONE, IPrimProps.DEF,
         new RayPointProx(0, p.distance(q))));
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
   {
      Collection<IsectInfo> result = new ArrayList<>(snaps.size());
      for (IsectInfo snap : snaps)
      {
         validateProgress.run();
         Point3d q = project(snap.isectPoint, projectionDir);
         if (q != null) result.add(snap.moveTo(q));
      }
      return result;
   }

   @Override
   public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir)
   {
      Point3d p = nearestToRay(rayBegin, rayDir);
      if (p == null) return new Pair<>(null, Collections.emptyList());
      return new Pair<>(p, snapPoint(validateProgress, p));
   }
}
