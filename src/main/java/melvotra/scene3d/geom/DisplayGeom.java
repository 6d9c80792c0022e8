package melvotra.scene3d.geom;

import java.io.Serializable;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;

/** Geometry to display together with the display props of its primitives. */
public class DisplayGeom implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(EmptyGeom.INSTANCE),
      new UniformProps(IPrimProps.DEF));

   public final IGeomNode node;
   public final IPropsSrc props;

   public DisplayGeom(IGeomNode node, IPropsSrc props)
   {
      this.node = node;
      this.props = props;
   }

   /** Geometry whose primitives all have the same props. */
   public DisplayGeom(IGeomNode node, IPrimProps props)
   {
      this(node, new UniformProps(props));
   }
}
