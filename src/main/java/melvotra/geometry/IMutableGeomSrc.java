package melvotra.geometry;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * A source of geometry whose geometry can be replaced, e.g. by manipulation of a copy.
 */
public interface IMutableGeomSrc extends Cloneable {
   public IGeomNode getGeom();

   public void setGeom(IGeomNode geom);

   public Object clone();
}
