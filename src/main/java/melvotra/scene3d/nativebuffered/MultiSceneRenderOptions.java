/*
 * Combines several render option sets behind one interface: set and remove are applied to every
 * wrapped set in order, while get, isDefined and getNativeProps read only the first. Only the
 * first set is observed, and its change events are re-broadcast to this object's own observers
 * through an ObservableProxy.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.ObservableProxy;

/** Wraps multiple scene render properties, using the first one for get() operations. */
public class MultiSceneRenderOptions implements ISceneRenderOptions, IObserver {
	
	private final ISceneRenderOptions[] d_options;
	private final ObservableProxy d_proxy = new ObservableProxy(this);
	
	public MultiSceneRenderOptions(ISceneRenderOptions...options) {
		// The assert runs only when assertions are enabled. An empty array is otherwise tolerated:
		// get returns prop.defVal, isDefined returns false and getNativeProps returns null.
		assert(options.length>0);
		d_options=options;
		// The first set holds this object through a weak reference.
		if (d_options.length>0) d_options[0].addObserver(this, true);
	}
	/**
	 * The clone shares the same wrapped sets rather than copying them, and adds one more observer
	 * to the first.
	 */
	@Override public MultiSceneRenderOptions clone() { return new MultiSceneRenderOptions(d_options); }
	
	public ISceneRenderOptions[] getOptions() { return d_options; }
	/**
	 * Changes made directly to any wrapped set after the first are not relayed.
	 */
	@Override public void update(IObservable source, Object event) {d_proxy.modified(event);}
	@Override public SceneRenderOptions getNativeProps() { return (d_options.length>0 ? d_options[0].getNativeProps() : null); }
	
	@Override 
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		for (ISceneRenderOptions sro:d_options) 
			sro.set(prop, val);
	}
	@Override 
	public <T> void remove(IPropertySet.Prop<T> prop) {
		for (ISceneRenderOptions sro:d_options) 
			sro.remove(prop);
	}
	@Override 
	public <T> T get(IPropertySet.Prop<T> prop) {
		if (d_options.length==0) return prop.defVal;
		return d_options[0].get(prop);
	}
	@Override 
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		if (d_options.length==0) return false;
		return d_options[0].isDefined(prop);
	}
	@Override public void addObserver(IObserver observer, boolean weakRef) {d_proxy.addObserver(observer, weakRef);}
	@Override public void deleteObserver(IObserver observer) {d_proxy.deleteObserver(observer);}
	
}
