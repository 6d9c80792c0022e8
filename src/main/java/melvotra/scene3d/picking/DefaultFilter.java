/*
 * Filters picks with two independent predicates, one over the picked object's runtime class and
 * one over the geometry type. Every convenience constructor turns its arguments into these two
 * predicates and delegates to the last constructor, and any criterion left out accepts everything.
 * Intersections themselves are never rejected.
 */
package melvotra.scene3d.picking;

import java.util.function.Predicate;

import melvotra.util.APredicate;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public class DefaultFilter implements IIsectFilter
{
    public final Predicate<Class<?>> objTypes;
    public final Predicate<GeomType> geomTypes;
    
    public DefaultFilter() { this(Filters.acceptAll(), Filters.acceptAll()); }
    
    /**
     * The class array is wrapped in a ClassFilter, and all geometry types pass.
     */
    public DefaultFilter(Class...pickTypes)
    {
        this(pickTypes, Filters.acceptAll());
    }
    
    public DefaultFilter(GeomType...geomTypes) { this(Filters.acceptAll(),accept(geomTypes)); }
    
    public DefaultFilter(Predicate<GeomType> geomTypes) { this(Filters.acceptAll(),geomTypes); }
    
    public DefaultFilter(Class pickType, GeomType geomType)
    {
        this(accept(pickType),Filters.accept(geomType));
    }
    
    public DefaultFilter(Class pickType, Predicate<GeomType> geomType)
    {
        this(accept(pickType),geomType);
    }

    public DefaultFilter(Class[] pickTypes, GeomType[] geomTypes)
    {
        this(accept(pickTypes), accept(geomTypes));
    }
    
    public DefaultFilter(Class[] pickTypes, Predicate<GeomType> geomTypes)
    {
        this(accept(pickTypes), geomTypes);
    }
    
    public DefaultFilter(Predicate<Class<?>> pickTypes, Predicate<GeomType> geomTypes)
    {
        this.objTypes = pickTypes;
        this.geomTypes = geomTypes;
    }
    
    /**
     * A class passes if it is one of the listed types or a subtype of one.
     */
    private static Predicate<Class<?>> accept(Class<?>... types) { return new ClassFilter(types); }
    
    /**
     * The listed geometry types are collected into an EnumSet that backs the predicate.
     */
    private static Predicate<GeomType> accept(GeomType... types) { return Filters.accept(theUtil.toEnumSet(GeomType.class, types)); }    
    
    /**
     * Only the type is tested, and the source object is ignored.
     */
    @Override public boolean acceptGeomType(Object source, GeomType type) { return geomTypes.test(type); }

    /** Return true to accept this object type for intersection pick. */
    @Override public boolean acceptPickObjType(Class type) { return objTypes.test(type); }

    /** Return true to accept this object for intersection pick. */
    @Override public boolean acceptPickObject(Object obj) { return acceptPickObjType(obj.getClass()); }
    
    /** Return true to accept this resulting intersection from pick. */
    @Override public boolean acceptIntersection(IsectInfo isect) { return true; }
 
    public static class ClassFilter extends APredicate<Class<?>>
    {   
        private static final long serialVersionUID = -3789794427469121500L;
        final private Class<?>[] d_types;
        public ClassFilter(Class<?>... types)
        {   d_types = types;
        }
        /**
         * Checks each stored type in order and stops at the first supertype match, so Integer
         * passes a filter built from Number.
         */
        @Override public boolean test(Class<?> t)
        {   for(Class<?> type : d_types)
            {   if(type.isAssignableFrom(t))
                    return true;
            }
            // An empty type list therefore rejects every class.
            return false;
        }
    }
}
