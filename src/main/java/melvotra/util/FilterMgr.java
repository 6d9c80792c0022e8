package melvotra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Manages a map from classes to filters.
 * 
 */
public class FilterMgr
{
    /** list of events for which the data that contains the filter changed. Can be null. */
    private final Events d_events;
    /** map from class to predicate. Filters pass through anything not explicitly filtered. */
    private final Map<Class,Predicate> d_filters = new HashMap<>();
    /** filter to test for a particular class. holds null when no filter applies to the class. */
    private final Map<Class,Predicate> d_cachedFilters = new HashMap<>();

    public FilterMgr(Events evts)
    {
        d_events = evts;
    }
    
    protected void changed(Class type)
    {
        // The whole cache is cleared, not just this class's entry, because a class's filter is
        // also found for its subclasses and implementers.
        d_cachedFilters.clear();
        if (d_events != null) d_events.changed(this, type);
    }
    
    public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter)
    {
        assert (filter != null) : "Filter must not be null. To remove a filter, use the method, removeFilter.";
        
        // A reject-all filter replaces whatever was stored, including a composite, instead of
        // being combined with it.
        if ( Filters.alwaysFalse(filter))
        {
            Predicate old = d_filters.put(clazz, filter);
            if ( !filter.equals(old) )
            {
                changed(clazz);
                return;
            }
        }
        
        Predicate oldFilter = d_filters.get(clazz);
 
        // Just add the new filter to the composite filter.
        if (oldFilter instanceof CompositeFilter)
        {
            // A filter already in the composite (by equals) is not added again, and no change is
            // reported.
            if (((CompositeFilter)oldFilter).add(filter))
            {
                changed(clazz);
            }
        }
        else if (oldFilter == null || filter.equals(oldFilter))
        {
            d_filters.put(clazz, filter);
            changed(clazz);            
        }
        // Combine the old and new filters.
        else
        {
            // The composite is an AND: an object must pass both the old and the new filter.
            CompositeFilter<T> newFilter = new CompositeFilter<>(oldFilter, filter);
            d_filters.put(clazz, newFilter);
            changed(clazz);                        
        }
    }
    
    public <T> void filterAllOfType(Class<T> type)
    {
        registerFilter(type, Filters.rejectAll(type));
    }
    
    public <T> void removeFilter(Class<T> clazz, Predicate<T> filter)
    {
        Predicate<T> existing = d_filters.get(clazz);
        if ( existing instanceof CompositeFilter<T> cf )
        {
            if ( cf.remove(filter) )
            {
                // A composite starts with two filters and is unwrapped once one is left, so a
                // stored composite never holds fewer than two.
                if ( cf.d_filters.size() == 1 )
                {
                    d_filters.put(clazz, cf.d_filters.get(0));
                }
                changed(clazz);
            }

        }
        else if ( filter.equals(existing) )
        {
            d_filters.remove(clazz);
            changed(clazz);
        }
    }
    
    public boolean isFilteringAllOf(Class type)
    {
        Predicate filter = getFilter(type);
        return Filters.alwaysFalse(filter);
    }

    /**
     * Tests whether an object passes the filters.
     * @return true if the filter rejects the object.
     */
    public boolean filter(Object obj)
    {
        // Lookup is by the runtime class, so obj must not be null. A predicate returning true
        // means keep, so its result is inverted.
        Predicate filter = getFilter(obj.getClass());
        
        // By default, nothing is filtered out.
        if ( filter == null )
        {
            return false;
        }

        return !filter.test(obj);
    }

    /**
     * Returns the filter that is used to test objects of this class. The filter will either be explicitly set via
     * registerFilter or the filter of the superclass or one of the interfaces implemented by this class. The
     * superclass chain is searched before the interfaces. If no filter applies that filters out objects of this
     * class, returns null.
     */
    private Predicate getFilter(Class clazz)
    {
        // containsKey is used rather than a null check, so a cached null (no filter applies) still
        // counts as a hit.
        if (d_cachedFilters.containsKey(clazz))
        {
            return d_cachedFilters.get(clazz);
        }
        
        Predicate filter = calculateFilter(clazz);
        d_cachedFilters.put(clazz, filter);
        return filter;
    }
    
    /**
     * Same behavior as getFilter, except that no caching is performed.
     */
    private Predicate calculateFilter(Class clazz)
    {
        Predicate filter = d_filters.get(clazz);
        if ( filter != null )
        {
            return filter;
        }
        
        // The first match wins, and filters on several ancestors are not combined. A superclass's
        // interfaces are searched before this class's own.
        Class superClass = clazz.getSuperclass();
        if ( superClass != null )
        {
            filter = calculateFilter(superClass);
            if ( filter != null )
            {
                return filter;
            }
        }
        
        for ( Class iface : clazz.getInterfaces() )
        {
            filter = calculateFilter(iface);
            if ( filter != null )
            {
                return filter;
            }
        }
        
        // We didn't find an applicable filter.
        return null;
    }
    
    public void reset()
    {
        d_filters.clear();
        d_cachedFilters.clear();
        if (d_events != null) d_events.changed(this);
    }
    
    private static class CompositeFilter<T> implements Predicate<T>
    {
        private final List<Predicate<T>> d_filters;

        public CompositeFilter(Predicate<T>... filters)
        {
            // Copied because Arrays.asList is fixed-size and add/remove must work.
            d_filters = new ArrayList<>(Arrays.asList(filters));
        }

        public boolean add(Predicate<T> filter)
        {
            int ix = d_filters.indexOf(filter);
            if ( ix < 0 )
            {
                d_filters.add(filter);
                return true;
            }
            return false;            
        }
        
        public boolean remove(Predicate<T> filter)
        {
            return d_filters.remove(filter);
        }
        
        @Override
        public boolean test(T t)
        {
            for ( Predicate<T> filter : d_filters )
            {
                if ( !filter.test(t) )
                {
                    return false;
                }
            }
            return true;
        }
    }
}
