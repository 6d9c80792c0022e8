package melvotra.geometry.objs.elem;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Per-vertex attributes (normals, creases, orientations, uvs) of a sequence of primitives.
 * A source with {@link #getNumPrims()} -1 serves any number of primitives.
 */
public interface IElemSource<ElemT>
{
   /** @return number of primitives, -1 if unbounded */
   int getNumPrims();

   ElemT getPrimVertElement(int primIx, int vix);

   default ElemT getPrimElement(int primIx)
   {
      return getPrimVertElement(primIx, 0);
   }

   /** @return the source of one primitive */
   IElemSource<ElemT> getPrimSource(int primIx);

   IElemSource<ElemT> subset(int begin, int length);

   /** @return the source with each element mapped, or this if nothing changed */
   IElemSource<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform);

   /** @return this source followed by {@code source} as one source, or null if they don't combine */
   default IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source)
   {
      return null;
   }

   /** @return {@code source} followed by this source as one source, or null if they don't combine */
   default IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source)
   {
      return null;
   }

   default boolean isComposite()
   {
      return false;
   }

   default boolean isPropsSourceRequired()
   {
      return false;
   }

   default Iterator<IElemSource<ElemT>> getPrimIterator()
   {
      return getPrimIterator(0);
   }

   default Iterator<IElemSource<ElemT>> getPrimIterator(int offset)
   {
      return iterate(offset, getNumPrims(), this::getPrimSource);
   }

   default Iterator<ElemT> getPerPrimIterator()
   {
      return getPerPrimIterator(0);
   }

   /** Iterates one element per primitive. */
   default Iterator<ElemT> getPerPrimIterator(int offset)
   {
      return iterate(offset, getNumPrims(), this::getPrimElement);
   }

   /** @return the elements of every vertex of {@code prims}, in order */
   List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients,
      IPropsSrc props);

   default ElementMesh<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims,
      IElemSource<Elements.Orient> primOrients, IPropsSrc props, int vertsPerPrim, boolean optimize)
   {
      return Elements.toMesh(type, generate(type, prims, primOrients, props), vertsPerPrim, optimize);
   }

   /** @return the elements of a face mesh, or null if it has no faces */
   @SuppressWarnings({"unchecked", "rawtypes"})
   default ElementMesh<ElemT> generate(Class<ElemT> type, Mesh mesh, IElemSource<Elements.Orient> primOrients,
      IPropsSrc props)
   {
      if (mesh.primtype != Mesh.PT_TRIANGLES && mesh.primtype != Mesh.PT_QUADS) {
         return null;
      }
      return generate(type, (List<? extends IPolygon>)(List)mesh.getPrimitives(), primOrients, props,
         mesh.getNumVertsPerPrim(), false);
   }

   private static <T> Iterator<T> iterate(int offset, int count, IntFunction<T> get)
   {
      return new Iterator<T>()
      {
         private int d_ix = offset;

         @Override public boolean hasNext()
         {
            return count < 0 || d_ix < count;
         }

         @Override public T next()
         {
            if (!hasNext()) {
               throw new NoSuchElementException();
            }
            return get.apply(d_ix++);
         }
      };
   }
}
