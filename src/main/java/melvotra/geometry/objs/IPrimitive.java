package melvotra.geometry.objs;

import melvotra.geometry.objs.transform.TransformInfo;

/** A single face, curve or point. */
public interface IPrimitive extends IGeom
{
   /** @return 1 (face), 2 (curve) or 4 (point) */
   int getPrimType();

   @Override IPrimitive optimize(IPointOptimizer pool);

   @Override IPrimitive transform(TransformInfo ti, int options);
}
