package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** Shares equal points between geometries. */
public interface IPointOptimizer
{
   /** @return an equal point already in the pool, or {@code p} (then pooled) */
   Point3d getExisting(Point3d p);
}
