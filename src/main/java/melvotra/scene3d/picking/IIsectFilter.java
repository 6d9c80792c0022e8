package melvotra.scene3d.picking;

/** Decides which objects, features and hits a pick accepts. */
public interface IIsectFilter
{
   boolean acceptGeomType(Object source, GeomType type);

   boolean acceptPickObjType(Class type);

   boolean acceptPickObject(Object obj);

   boolean acceptIntersection(IsectInfo info);
}
