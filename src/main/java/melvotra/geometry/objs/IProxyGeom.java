package melvotra.geometry.objs;

/** Geometry that wraps another one. */
public interface IProxyGeom extends IGeom
{
   IGeom getBase();

   /** @return a proxy like this one around {@code newBase} */
   IProxyGeom modify(IGeom newBase);
}
