package melvotra.legacy.v12.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

/** The filter classes of files before version 13, read as the predicates of {@link melvotra.util.Filters}. */
public class Filters {

    public static enum Logic {
        AND, OR;

        Predicate<Object> combine(Predicate<Object> p1, Predicate<Object> p2) {
            return this == AND ? melvotra.util.Filters.and(p1, p2) : melvotra.util.Filters.or(p1, p2);
        }
    }

    public static class InvertFilter implements Serializable {

        private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

        private Predicate<Object> d_filter;

        private Object readResolve() throws ObjectStreamException {
            return d_filter.negate();
        }
    }

    public static class CompoundFilter implements Serializable {

        private static final long serialVersionUID = 1L;

        private Logic d_logic;
        private Predicate<Object> d_filter1, d_filter2;

        private Object readResolve() throws ObjectStreamException {
            return d_logic.combine(d_filter1, d_filter2);
        }
    }

    public static class MultiCompoundFilter implements Serializable {

        private static final long serialVersionUID = 1L;

        private Logic d_logic;
        private List<Predicate<Object>> d_filters;

        private Object readResolve() throws ObjectStreamException {
            Predicate<Object> result = d_logic == Logic.AND ? melvotra.util.Filters.acceptAll() : melvotra.util.Filters.rejectAll();
            for (Predicate<Object> filter : d_filters)
                result = d_logic.combine(result, filter);
            return result;
        }
    }

    public static class CachedFilter implements Serializable {

        private static final long serialVersionUID = 1L;

        private Predicate<Object> d_filter;

        private Object readResolve() throws ObjectStreamException {
            return melvotra.util.Filters.cache(d_filter);
        }
    }
}
