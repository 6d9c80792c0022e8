/*
 * Collects (link, dependency) pairs and drops null dependencies; callers read the pairs back
 * through getLinks and empty the list with reset.
 */
package melvotra.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.util.Pair;

/**
 * contains a list of dependencies
 */
public class DepList {
    private final List<Pair<DLink,Object>> d_links = new ArrayList<Pair<DLink,Object>>(5);
    
    public void add(DLink link, Object depOn) {
        // Null targets are skipped, and this also covers null elements passed in through the array
        // and collection overloads.
        if (depOn == null) return;
        d_links.add(new Pair<DLink,Object>(link, depOn));
    }
    
    public <T> void add(DLink link, T[] children) {
        for (Object child : children) {
            add(link, child);
        }
    }
    
    public void add(DLink link, Collection<?> children) {
        for (Object child : children) {
            add(link, child);
        }
    }

    /**
     * Returns the internal list itself, so any change the caller makes alters this DepList.
     */
    public List<Pair<DLink,Object>> getLinks() {
        return d_links;
    }

    public void reset() {
        d_links.clear();
    }
}
