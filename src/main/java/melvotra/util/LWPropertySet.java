package melvotra.util;

/** A property set for the many small sets held per object (element sets of meshes). */
public class LWPropertySet extends PropertySet {
   private static final long serialVersionUID = 1L;
}
