package melvotra.util;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * An iterator that applies a predicate to each element of the base iterator and
 * returns those where you get a "TRUE".
 * 
 * @param <T> elements of class {@code type} for which the filter is written.
 */
public class FilteredIterator<T> extends AFilteredIterator<T, Object>
{
    private final Predicate<? super T> d_filter;
    private final Class<T> d_type;

    public FilteredIterator(Iterator<?> baseIt, Class<T> type)
    {
        this(baseIt, type, Filters.<T>acceptAll());
    }

    public FilteredIterator(Iterator<?> baseIt, Class<T> type, Predicate<? super T> filter)
    {
        super(baseIt);
        d_filter = filter;
        d_type = type;
    }

    @Override
    protected boolean accept(Object o)
    {
        // isInstance runs first, so the cast only sees instances of d_type, and null elements are
        // always dropped.
        return d_type.isInstance(o) && d_filter.test((T) o);
    }
}
