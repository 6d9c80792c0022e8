package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;

/** Joins the element sets of consecutive primitive runs into one set. */
public class ElementsBuilder
{
   private final List<Pair<IPropertySet, Integer>> d_parts = new ArrayList<>();

   public void add(IPropertySet elements, int numPrims)
   {
      addRange(elements, 0, numPrims);
   }

   /** Adds {@code numPrims} primitives of {@code elements} from {@code offset} on. */
   public void addRange(IPropertySet elements, int offset, int numPrims)
   {
      if (numPrims > 0) {
         d_parts.add(new Pair<>(offset == 0? elements : Elements.subset(elements, offset, numPrims), numPrims));
      }
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   public IPropertySet finish()
   {
      final Set<Elements.ElemProp<?>> props = new LinkedHashSet<>();
      final Set<String> uvNames = new LinkedHashSet<>();
      for (Pair<IPropertySet, Integer> part : d_parts) {
         props.addAll(Elements.getDefinedElemProps(part.v1));
         uvNames.addAll(part.v1.get(Elements.UV).keySet());
      }
      final IPropertySet result = Elements.newElements();
      for (Elements.ElemProp prop : props) {
         final ElementBuilder builder = new ElementBuilder<>((IElemSource)prop.defVal);
         for (Pair<IPropertySet, Integer> part : d_parts) {
            builder.add((IElemSource)part.v1.get(prop), part.v2);
         }
         result.setIfNotDefault(prop, builder.finish());
      }
      final Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
      for (String name : uvNames) {
         final ElementBuilder<Point2d> builder = new ElementBuilder<>(Elements.NO_UV);
         for (Pair<IPropertySet, Integer> part : d_parts) {
            builder.add(part.v1.get(Elements.UV).getOrDefault(name, Elements.NO_UV), part.v2);
         }
         uvs.put(name, builder.finish());
      }
      if (!uvs.isEmpty()) {
         result.setIfNotDefault(Elements.UV, uvs);
      }
      return Elements.finalizeElements(result);
   }
}
