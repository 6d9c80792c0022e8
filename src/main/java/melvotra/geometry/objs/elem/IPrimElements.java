package melvotra.geometry.objs.elem;

import java.util.Optional;

/** The elements of one picked primitive. */
public interface IPrimElements
{
   IPrimElements NONE = new IPrimElements()
   {
      @Override public <T> Optional<T> getElement(Elements.ElemProp<T> element)
      {
         return Optional.empty();
      }
   };

   <T> Optional<T> getElement(Elements.ElemProp<T> element);
}
