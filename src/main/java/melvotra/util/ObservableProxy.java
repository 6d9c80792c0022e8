package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Generalized concrete observable class for use by other classes that do not want to inherit from
 * {@link java.util.Observable}
 * <p>
 * Proxied object should pass itself for observable notifications.  This is to prevent
 * reimplementing the {@link java.util.Observable} interface but passing in an {@link ObservableProxy}
 * when called.
 * </p>
 * @see java.util.Observable
 */
public class ObservableProxy implements IObservable {
	/** Owning observable object */
	private final IObservable d_owner;
	/** Whether a change is pending notification */
	private boolean d_changed;
	/** Counter of pause() minus resume() operations - pauses when non-zero */
	private int d_pauseCounter;
	/** Observers to notify (direct or weak references), null when there are none */
	private List<Object> d_observers;
	/** Events pending notification */
	private Set<Object> d_events;

	public ObservableProxy(IObservable owner) {
		d_owner=owner; // set passed-in value
		d_pauseCounter=0;
		d_changed=false;
		d_observers=null; // conservative (don't allocate until needed)
		d_events=Collections.emptySet();
	}

	// -- observation methods --

	@Override
	public synchronized void addObserver(IObserver observer, boolean weakRef) {
		// Weak entries let an observer be collected without deleteObserver(). Nothing checks for
		// repeats, so an observer added twice is notified twice.
		final Object ref=weakRef ? new WeakReference<>(observer) : observer;
		if (d_observers == null) {
			d_observers=new ArrayList<>(5);
		}
		d_observers.add(ref);
	}

	@Override
	public synchronized void deleteObserver(IObserver o) {
		if (d_observers == null) {
			return;
		}
		Iterator<Object> it=d_observers.iterator();  
		while (it.hasNext()) {
			Object next=it.next();
			if (next instanceof WeakReference<?>) {
				WeakReference<?> ref=(WeakReference<?>)(next);
				Object refobj=ref.get();
				// Cleared weak entries are purged on the way. The scan stops at the first live
				// match, so one call removes one registration.
				if (refobj == null || refobj == o) {
					it.remove();
					if (refobj != null) {
						break;
					}
				}
			} else if (next == o) { // non-weak reference
				it.remove();
				break;
			}
		}
		if (d_observers.isEmpty()) {
			// Back to null so countObservers() and fireNotification() treat it as having none.
			d_observers=null;
		}
	}

	public synchronized void deleteObservers() {
		d_observers=null;
	}

	public synchronized int countObservers() {
		return d_observers == null ? 0 : d_observers.size();
	}

	/**
	 * Notifies registered observers of a change
	 * @param events Events to broadcast (a single null event is sent if empty)
	 */
	private synchronized void fireNotification(Set<Object> events) {
		if (d_observers == null) {
			return; // nothing to notify
		}
		// a copy is needed as we can't (or don't want to) guard mutation of d_observers
		//  from within the loop
		final Object[] observers=d_observers.toArray(new Object[d_observers.size()]);
		for (Object obj : observers) {
			IObserver observer=null;
			if (obj instanceof WeakReference<?>) {
				IObserver obs=((WeakReference<IObserver>) obj).get();
				if (obs != null) {
					observer=obs;
				} else {
					continue;
				}
			} else {
				observer=(IObserver)obj;
			}
			if (events.isEmpty()) {
				observer.update(d_owner, null); // mark generic change
			} else for (Object arg : events) {
				observer.update(d_owner, arg); // notify of change (may be null)
			}
		}
	}

	public void pause() {
		++d_pauseCounter;
	}

	public boolean resume() {
		--d_pauseCounter;
		assert d_pauseCounter >= 0; // offsets should always be balanced
		// Fires only once the counter is back to 0 and a change is pending. This call also records
		// a null event.
		return tryFireNotification();
	}

	protected boolean tryFireNotification() {
		return tryFireNotification(null);
	}

	protected boolean tryFireNotification(Object event) {
		// Every call records its event, even when nothing is marked changed; events are kept until
		// the next notification.
		if (d_events.isEmpty()) {
			d_events=Collections.singleton(event);
		} else if (d_events.size() > 1 || !Objects.equals(event, d_events.iterator().next())) {
			// we may have another item to add, make a set of unique change events
			if (d_events.size() == 1) { // need to convert single to multi set
				// Singleton sets are immutable, so a second distinct event switches to a
				// LinkedHashSet, which keeps arrival order and collapses repeats. E.g.
				// modified("a") while paused, then resume(), delivers "a" then null.
				d_events=new LinkedHashSet<>(d_events);
			}
			d_events.add(event);
		}
		// not paused during batch operations
		if (d_pauseCounter == 0 && d_changed) {
			fireNotification(d_events); // notify observers
			d_changed=false; // reset dirty flag upon completion
			d_events=Collections.emptySet(); // reset events upon completion
			return true; // performed notification
		}
		return false; // did not perform notification
	}

	public void setChanged() {
		setChanged(true);
	}

	public void setChanged(boolean changed) {
		// Passing false cancels a pending notification but still records a null event.
		d_changed=changed;
		tryFireNotification();
	}

	public void modified(Object event) {
		d_changed=true;
		tryFireNotification(event);
	}
}
