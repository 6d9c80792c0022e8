package melvotra.dependencies;

/** A direct dependent of an object and the link through which it depends on it. */
public class Dependency {
   public final DLink link;
   public final IDirectDependent source;

   public Dependency(DLink link, IDirectDependent source) {
      this.link = link;
      this.source = source;
   }

   @Override
   public int hashCode() {
      return 31 * link.hashCode() + System.identityHashCode(source);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Dependency && ((Dependency)obj).link == link && ((Dependency)obj).source == source;
   }
}
