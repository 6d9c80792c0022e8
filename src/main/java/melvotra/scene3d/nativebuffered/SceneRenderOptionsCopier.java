/*
 * Keeps a private SceneRenderOptions that mirrors a filtered subset of another options object. The
 * constructor copies the filtered properties, then observes both the source and its own target.
 * Source changes to filtered properties are copied into the target, and target changes are
 * re-announced to this object's observers. Reads and writes go only to the target, so a local
 * override stays until the source changes that property again.
 */
package melvotra.scene3d.nativebuffered;

import java.util.function.Predicate;

import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.ObservableProxy;

public class SceneRenderOptionsCopier implements ISceneRenderOptions, IObserver
{

    private final SceneRenderOptions d_target;
    private final ISceneRenderOptions d_source;
    private final Predicate<IPropertySet.Prop<?>> d_propFilter;
    private final ObservableProxy d_proxy = new ObservableProxy(this);

    public SceneRenderOptionsCopier(ISceneRenderOptions source,
                                    Predicate<IPropertySet.Prop<?>> propFilter)
    {
        d_target = new SceneRenderOptions();
        d_source = source;
        d_propFilter = propFilter;
        d_target.merge(d_source, ALL_PROPS.stream().filter(d_propFilter));
        d_source.addObserver(this, true);
        d_target.addObserver(this, true);
    }
    
    @Override
    public SceneRenderOptionsCopier clone()
    {
        // Builds a fresh copier from the same source and filter, so local overrides made on this
        // copier's target are not carried over.
        return new SceneRenderOptionsCopier(d_source, d_propFilter);
    }

    @Override
    public void update(IObservable o, Object arg)
    {
        // Source changes to properties the filter rejects are ignored.
        if (o == d_source && arg instanceof IPropertySet.Prop && d_propFilter.test((IPropertySet.Prop) arg))
        {
            // Reads the source's current value instead of trusting the notification argument.
            d_target.setIfNotDefault((IPropertySet.Prop) arg, d_source.get((IPropertySet.Prop) arg));
        }
        else if (o == d_target)
        {
            // Forwards the target's change argument unchanged to this copier's own observers.
            d_proxy.modified(arg);
        }
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val)
    {
        d_target.set(prop, val);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop)
    {
        return d_target.isDefined(prop);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop)
    {
        d_target.remove(prop);
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        return d_target.get(prop);
    }

    @Override
    public void addObserver(IObserver observer, boolean weakRef)
    {
        d_proxy.addObserver(observer, weakRef);
    }

    @Override
    public void deleteObserver(IObserver observer)
    {
        d_proxy.deleteObserver(observer);
    }

    @Override
    public SceneRenderOptions getNativeProps()
    {
        return d_target;
    }
    
}
