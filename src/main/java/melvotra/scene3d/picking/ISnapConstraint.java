package melvotra.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/** Restricts snapped points (to a point, line or plane). */
public interface ISnapConstraint
{
   Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p);

   Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir);

   Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir);

   ISnapConstraint transform(Matrix4d xform);
}
