package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.IPropertySet;

/** Collects untransformed geometry with its elements and props and merges it into one display geometry. */
public class DisplayGeomBuilder
{
   private static final int ALL_PRIMS = 7;

   /** One piece of geometry with the elements and display props of its primitives. */
   public static class Rep
   {
      public final IGeom geom;
      public final IPropertySet elements;
      public final IPropsSrc props;

      public Rep(IGeom geom, IPropertySet elements, IPropsSrc props)
      {
         this.geom = geom;
         this.elements = elements;
         this.props = props;
      }

      public DisplayGeom toDisplay()
      {
         if (geom.getNumPrims(ALL_PRIMS) == 0)
            return DisplayGeom.EMPTY;
         return new DisplayGeom(GeomNodeUtil.newNode(TransformUtil.IDENTITY, geom, elements), props);
      }
   }

   private final List<Rep> d_reps = new ArrayList<>();

   public void add(IGeom geom, IPropertySet elements, IPropsSrc props)
   {
      d_reps.add(new Rep(geom, elements, props));
   }

   public boolean isEmpty()
   {
      return d_reps.isEmpty();
   }

   /** Merges what was added into one Rep and empties the builder. */
   public Rep finish()
   {
      Rep rep = merge(d_reps);
      d_reps.clear();
      return rep;
   }

   /** One Rep holding the geometry of all reps, in order, with their elements and props concatenated. */
   public static Rep merge(List<Rep> reps)
   {
      if (reps.size() == 1) return reps.get(0);
      List<IGeom> geoms = new ArrayList<>(reps.size());
      ElementsBuilder elems = new ElementsBuilder();
      PropsBuilder props = new PropsBuilder();
      for (Rep rep : reps)
      {
         int n = rep.geom.getNumPrims(ALL_PRIMS);
         geoms.add(rep.geom);
         elems.add(rep.elements, n);
         props.add(rep.props, n);
      }
      return new Rep(GeomUtil.group(geoms), elems.finish(), reps.isEmpty() ? new UniformProps(IPrimProps.DEF)
         : props.finalizeProps());
   }
}
