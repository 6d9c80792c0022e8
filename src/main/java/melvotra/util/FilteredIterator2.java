package melvotra.util;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * An iterator that applies a predicate to each element of the base iterator and returns those where you get a "TRUE".
 * 
 * @param <T> The class of this filter.
 */
public class FilteredIterator2<T> extends AFilteredIterator<T, T>
{
    private final Predicate<? super T> d_filter;

    public FilteredIterator2(Iterator<? extends T> baseIt, Predicate<? super T> filter)
    {
        super(baseIt);
        d_filter = filter;
    }
    
    @Override
    protected boolean accept(T o)
    {
        // There is no type check here: every element, null included, goes straight to the
        // predicate.
        return d_filter.test(o);
    }
    
}
