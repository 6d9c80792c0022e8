package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * This class records events (added, removed, changed objects) for a whole group of objects,
 * grouped into channels by type, and notifies observers when they are not paused.
 */
public class Events
{
	/**
	 * A simple object that has been defined to classify that an event has happened without
	 * specifying what kind of event it is.  This reduces confusion and provides a centralized
	 * location to do comparisons against this "general" object.
	 */
	public static final Object EVT_GENERAL = "Events.EVT_GENERAL";

	public static final Comparator<EventChannel> classNameComparator =
			(EventChannel channel1, EventChannel channel2) ->
			{ // order by the class name of the type
				return channel1.getObjectType().getName().compareTo(channel2.getObjectType().getName());
			};

	private final Set<IEventObserver> d_observers;
	private final Map<Class, EventChannel> d_typeChannelMap;
	private final Map<Class, Set<EventChannel>> d_superclassChannelMap;

	/**
	 * Nesting depth of pause calls; notifications are only fired when this is 0.
	 */
	private int d_pauseCounter = 0;
	private boolean d_listening = true;
	private int d_lastListeningPos = 0;
	private boolean d_changed = false;
	private final boolean d_identityObjHashes;

	private static final IEventRecord EMPTY_EVENT_REC = EmptyEventRec.INSTANCE;

	public Events()
	{
		this(true);
	}

	/**
	 * @param identityObjHashes passed to each created EventChannel
	 */
	public Events(boolean identityObjHashes)
	{
		// observers are held by weak references
		d_observers = new WeakHashSet<>();
		// channels are ordered by the class name of their type
		d_typeChannelMap = new SortedMap<>((Class clazz1, Class clazz2) -> {
			return clazz1.getName().compareTo(clazz2.getName());
		});
		d_superclassChannelMap = new HashMap<>();
		d_identityObjHashes = identityObjHashes;
	}

	public boolean isListening()
	{
		return d_listening;
	}

	/**
	 * Adds an observer that receives notification of these events in all channels.
	 *
	 * @param o
	 */
	public void addObserver(IEventObserver o)
	{
		d_observers.add(o);
	}

	public void removeObserver(IEventObserver o)
	{
		d_observers.remove(o);
	}

	public void clearObservers()
	{
		d_observers.clear();
	}

	public Set<IEventObserver> getObservers()
	{
		return d_observers;
	}

	/**
	 * Removes all channels and their recorded events.
	 */
	public void resetEvents()
	{
		d_typeChannelMap.clear();
		d_superclassChannelMap.clear();
	}

	/**
	 * @param type
	 * @return the inverse of {@link #isAffected(Class)}
	 */
	@Deprecated
	public boolean isChannelAffected(Class type)
	{
		return !isAffected(type);
	}

	/**
	 * @param type
	 * @return whether any objects of the specified type or its subtypes were
	 *         added/removed/changed.
	 */
	public boolean isAffected(Class type)
	{
		return !getAffectedChannels(type).isEmpty();
	}

	/**
	 * @param type
	 * @param exclusions
	 * @return the modified channels of the specified type and its subtypes, without the channels
	 *         of the excluded types
	 */
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions)
	{
		Set<EventChannel<? extends T>> affectedChannels = new LinkedIdentityHashSet<>();

		Set<EventChannel> channels = d_superclassChannelMap.get(type);
		if (channels != null)
		{
			for (EventChannel channel : channels)
			{
				if (channel.isModified())
				{
					affectedChannels.add(channel);
				}
			}
		}

		for (Class exclusion : exclusions)
		{
			Set<EventChannel> exlChannels = d_superclassChannelMap.get(exclusion);
			if (exlChannels != null)
			{
				affectedChannels.removeAll(exlChannels);
			}
		}

		return affectedChannels;
	}

	/**
	 * @param type
	 * @param exclusions
	 * @return the changes to the specified type (and/or subclasses), represented by a single
	 *         IEventRecord
	 */
	public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions)
	{
		Set<EventChannel<? extends T>> channels = getAffectedChannels(type, exclusions);

		if (channels.isEmpty())
		{
			return EMPTY_EVENT_REC;
		}
		else
		{
			return (channels.size() == 1)
					? (IEventRecord) channels.iterator().next()
					: new CompositeEvtRec<>(channels);
		}
	}

	/**
	 * Pause event notification until the matching resume.
	 */
	public void pause()
	{
		this.pause(true);
	}

	/**
	 * Pause event notification until the matching resume.
	 *
	 * @param listenToEvents whether events are still recorded while paused
	 */
	public void pause(boolean listenToEvents)
	{
		d_pauseCounter++;
		if (!d_listening)
		{
			return;
		}
		d_listening = listenToEvents;
		if (d_listening)
		{
			d_lastListeningPos = d_pauseCounter;
		}
	}

	/**
	 * Resume event firing.
	 *
	 * @return whether events were fired as a consequence of this resume.
	 */
	public boolean resume()
	{
		assert d_pauseCounter > 0;
		if (d_pauseCounter > d_lastListeningPos)
		{
			d_pauseCounter--;
			if (d_pauseCounter == d_lastListeningPos)
			{
				d_listening = true;
			}
			return false;
		}
		d_pauseCounter--;
		d_lastListeningPos--;
		return tryFireNotification();
	}

	/**
	 * @return whether the pause counter is at 1 and there are unfired changes.
	 */
	public boolean willFireOnResume()
	{
		return (d_pauseCounter == 1 && d_changed);
	}

	private boolean d_tryFireLock = false;
	// events recorded while firing, recorded again once the firing ends
	private final Map<Class, EventChannel> d_heldChannelMap = new HashMap<>();

	private boolean tryFireNotification()
	{
		if (d_pauseCounter == 0 && d_changed)
		{
			if (d_tryFireLock)
			{ // already firing further up the call stack
				return false;
			}
			d_tryFireLock = true;
			try
			{
				fireAndClearEvents();
			}
			finally
			{
				d_tryFireLock = false;
			}
			recordHeldEvents();
			return true;
		}
		return false;
	}

	private void recordHeldEvents()
	{
		if (d_heldChannelMap.isEmpty())
		{
			return;
		}
		Collection<EventChannel> held = new ArrayList<>(d_heldChannelMap.values());
		d_heldChannelMap.clear();
		pause();
		for (EventChannel<?> channel : held)
		{
			removed(channel.getRemovedObjs());
			added(channel.getAddedObjs());
			channel.getChanges().forEach((obj, changes) -> changed(obj, changes.toArray()));
		}
		resume();
	}

	/**
	 * Fires a notification to all observers and clears the events
	 */
	protected void fireAndClearEvents()
	{
		try
		{
			fireNotification();
		}
		finally
		{
			clearEvents();
		}
	}

	/**
	 * fires a notification to all observers without clearing events
	 */
	protected void fireNotification()
	{
		for (IEventObserver observer : d_observers)
		{
			observer.update(this);
		}
	}

	/**
	 * clears events without firing notification to all observers
	 */
	protected void clearEvents()
	{
		for (EventChannel channel : d_typeChannelMap.values())
		{
			channel.eventDispatched();
		}
		d_changed = false;
	}

	/**
	 * Gets all channels open in this collection.
	 *
	 * @return the channels
	 */
	public Collection<EventChannel> getChannels()
	{
		return d_typeChannelMap.values();
	}

	public boolean added(Object obj)
	{
		if (!d_listening)
		{
			return false;
		}
		return tryChange(getSpecificChannel(obj).added(obj));
	}

	public boolean added(Object... objs)
	{
		if (!d_listening)
		{
			return false;
		}
		boolean changed = false;
		for (Object obj : objs)
		{
			if (getSpecificChannel(obj).added(obj))
			{
				changed = true;
			}
		}
		return tryChange(changed);
	}

	public boolean added(Collection<?> objs)
	{
		if (!d_listening)
		{
			return false;
		}
		boolean changed = false;
		for (Object obj : objs)
		{
			changed |= getSpecificChannel(obj).added(obj);
		}
		return tryChange(changed);
	}

	public boolean removed(Object obj)
	{
		if (!d_listening)
		{
			return false;
		}
		return tryChange(getSpecificChannel(obj).removed(obj));
	}

	public boolean removed(Object... objs)
	{
		if (!d_listening)
		{
			return false;
		}
		boolean changed = false;
		for (Object obj : objs)
		{
			if (getSpecificChannel(obj).removed(obj))
			{
				changed = true;
			}
		}
		return tryChange(changed);
	}

	/**
	 * Records the removal of each object in the collection in its channel.
	 *
	 * @param objs
	 * @return whether events were fired
	 */
	public boolean removed(Collection<?> objs)
	{
		if (!d_listening)
		{
			return false;
		}
		boolean changed = false;
		for (Object obj : objs)
		{
			if (getSpecificChannel(obj).removed(obj))
			{
				changed = true;
			}
		}
		return tryChange(changed);
	}

	public boolean changed(Object obj, Object... changes)
	{
		if (!d_listening)
		{
			return false;
		}
		return tryChange(getSpecificChannel(obj).changed(obj, changes));
	}

	/**
	 * Records the changes of each object in the collection in its channel.
	 *
	 * @param objs
	 * @param changes
	 * @return whether events were fired
	 */
	public boolean changed(Collection<?> objs, Object... changes)
	{
		if (!d_listening)
		{
			return false;
		}
		boolean changed = false;
		for (Object obj : objs)
		{
			changed |= getSpecificChannel(obj).changed(obj, changes);
		}
		return tryChange(changed);
	}

	/**
	 * Retrieves the channel of a specified contained object.
	 *
	 * @param o
	 * @return the channel for the object's class
	 */
	private EventChannel getSpecificChannel(Object o)
	{
		Class type = o.getClass();
		if (d_tryFireLock)
		{ // firing further up the call stack: held until it ends
			return d_heldChannelMap.computeIfAbsent(type, t -> new EventChannel<>(t, d_identityObjHashes));
		}
		EventChannel ec = d_typeChannelMap.get(type);
		if (ec == null)
		{ // we haven't created an EventChannel for that type yet
			ec = new EventChannel<>(type, d_identityObjHashes);
			d_typeChannelMap.put(type, ec);
			associateSuperclassesWithChannel(type, ec);
		}
		return ec;
	}

	// registers the channel under the class and all its superclasses and interfaces
	private void associateSuperclassesWithChannel(Class clazz, EventChannel channel)
	{ // base case: past the top of the hierarchy
		if (clazz == null)
		{
			return;
		}

		Set<EventChannel> channelSet = d_superclassChannelMap.get(clazz);
		if (channelSet == null)
		{ // this is the first time this class has been encountered
			channelSet = new TreeSet<>(classNameComparator);
			d_superclassChannelMap.put(clazz, channelSet);
		}

		channelSet.add(channel);

		associateSuperclassesWithChannel(clazz.getSuperclass(), channel);

		for (Class ifaceClass : clazz.getInterfaces())
		{
			associateSuperclassesWithChannel(ifaceClass, channel);
		}
	}

	private boolean tryChange(boolean changed)
	{
		if (changed)
		{
			d_changed = true;
			return tryFireNotification();
		}
		return false;
	}

	/**
	 * Get the channels that were modified.
	 *
	 * @return the modified channels
	 */
	public Collection<EventChannel> getModifiedChannels()
	{
		return getChannels().stream().filter(AEventRec::isModified).collect(Collectors.toSet());
	}

	/**
	 * @param clazz
	 * @return true if the only modified channel is the one for the specified class, false
	 *         otherwise.
	 */
	public boolean isChangesUniqueToChannel(Class clazz)
	{
		Collection<EventChannel> modChannels = this.getModifiedChannels();
		return (modChannels.size() == 1
				&& modChannels.iterator().next().getObjectType().equals(clazz));
	}

	/**
	 * @return the class name followed by the modified channels and their changes
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(this.getClass().getSimpleName());
		sb.append(" [");
		Collection<EventChannel> modified = getModifiedChannels();
		for (EventChannel ec : modified)
		{
			sb.append(ec.getObjectType().getSimpleName());
			sb.append(ec.getChanges());
			sb.append(" ");
		}
		sb.append("]");
		return sb.toString();
	}
}
