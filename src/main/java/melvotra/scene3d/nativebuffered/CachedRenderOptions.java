/*
 * Wraps a scene render options object and keeps a Java-side copy of the properties a predicate
 * accepts, so repeated reads of those properties skip the wrapped object. Writes and removals go
 * to the wrapped object first and then update the copy. Change events from the wrapped object
 * clear the copy and are passed on to this wrapper's own observers through an ObservableProxy.
 */
package melvotra.scene3d.nativebuffered;

import java.util.function.Predicate;

import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;
import melvotra.util.Predicates;
import melvotra.util.PropertySet;

/**
 * SceneRenderOptions which caches some properties at the Java side.
 * 
 */
public class CachedRenderOptions implements ISceneRenderOptions, IObserver {
    
    private final ISceneRenderOptions d_options;
    private final Predicate<? super Prop<?>> d_toCache;
    private final ObservableProxy d_proxy;
    private final PropertySet d_cache = new PropertySet();

    public CachedRenderOptions(SceneRenderOptions options) {
        // The single-argument form caches every property.
        this(options, Predicates.<Prop<?>>alwaysTrue());
    }
    
    public CachedRenderOptions(ISceneRenderOptions options, Predicate<? super Prop<?>> toCache) {
        d_options = options;
        d_toCache = toCache;
        d_proxy = new ObservableProxy(this);
        // Registers for change events with the weakRef flag set; those events drive cache
        // invalidation.
        d_options.addObserver(this, true);
    }
    
    @Override
    public CachedRenderOptions clone() {
        // The clone shares the wrapped options and predicate but starts with an empty cache and
        // its own observer list.
        return new CachedRenderOptions(d_options, d_toCache);
    }
    
    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_options.set(prop, val);
        if (d_toCache.test(prop)) {
            d_cache.set(prop, val);
        }
    }
    
    @Override
    public SceneRenderOptions getNativeProps() {
        return d_options.getNativeProps();
    }
    
    @Override
    public void addObserver(IObserver observer, boolean weakRef) {
        d_proxy.addObserver(observer, weakRef);
    }

    @Override
    public void deleteObserver(IObserver observer) {
        d_proxy.deleteObserver(observer);
    }

    @Override
    public void update(IObservable source, Object event) {
        // Events that are not a Prop pass straight through to observers without touching the
        // cache.
        if (event instanceof Prop) {
            if (d_toCache.test((Prop<?>)event)) {
                // a change to a cached property invalidates the whole cache
                d_cache.clear();
            }
        }
        // Observers are told after the cache is cleared, so a get made inside their callback
        // reloads from the wrapped options.
        d_proxy.modified(event);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_options.isDefined(prop);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_options.remove(prop);
        if (d_toCache.test(prop)) {
            d_cache.remove(prop);
        }
    }

    @Override
    public <T> T get(Prop<T> prop) {
        if (d_toCache.test(prop)) {
            // The check and fill run under the cache's lock, so two readers of a missing property
            // cannot both fetch and store it at once.
            synchronized (d_cache) {
                if (!d_cache.isDefined(prop)) {
                    T result = d_options.get(prop);
                    d_cache.set(prop, result);
                    return result;
                }
            }
            return d_cache.get(prop);
        } else {
            return d_options.get(prop);
        }
    }

}
