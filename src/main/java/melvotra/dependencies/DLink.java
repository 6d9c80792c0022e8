package melvotra.dependencies;

/** How a dependent holds what it depends on. */
public enum DLink {
   /** A reference the dependent can lose. */
   WEAK,
   /** A reference the dependent can't do without. */
   STRONG
}
