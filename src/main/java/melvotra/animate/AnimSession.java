/*
 * Runs a set of animators against one shared property store and turns change events into listener
 * notifications. animate() updates every animator while the events object is paused, then resumes
 * it. Outside animate(), the inner Events subclass does not pass on fired events. Instead it calls
 * eventPosted on each listener, only once until the next animate() resets d_awake. wakeUp() posts
 * a WAKE_UP change to start that path.
 */
package melvotra.animate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import melvotra.gui.Mediator;
import melvotra.scene3d.FPSTimer;
import melvotra.util.PropertySet;
import melvotra.util.RProp;
import melvotra.util.RWProp;

public class AnimSession extends Mediator implements IAnimSession {

    public static final Object WAKE_UP = new Object();

    private final List<IAnimator> d_animators;
    private final List<ISessionListener> d_listeners;
    private final PropertySet d_props;
    private final FPSTimer d_fps;
    /**
     * True only while animate() is looping over animators, which makes Events pass fired events on
     * normally.
     */
    private final AtomicBoolean d_animating;
    /**
     * Set for the whole of animate() and by the first notification after it, so later events and
     * wake-ups send no more notifications.
     */
    private final AtomicBoolean d_awake;

    public AnimSession() {
        setEvents(new Events());
        d_animators = new ArrayList<>();
        d_listeners = new ArrayList<>();
        d_props = new PropertySet();
        d_animating = new AtomicBoolean(false);
        d_awake = new AtomicBoolean(false);
        d_fps = new FPSTimer();
    }

    @Override
    public <T> void set(RWProp<T> prop, T val) {
        // Objects.equals handles null values, and an unchanged value fires nothing; the new array
        // that setTimeRange builds never equals the stored one, so it always fires.
        if (!Objects.equals(val, d_props.get(prop))) {
            d_props.set(prop, val);
            getEvents().changed(this, prop);
        }
    }

    @Override
    public <T> T get(RProp<T> prop) {
        return d_props.get(prop);
    }

    @Override
    public void addAnimator(IAnimator animator) {
        if (!d_animators.contains(animator)) {
            d_animators.add(animator);
        }
    }

    @Override
    public void removeAnimator(IAnimator animator) {
        d_animators.remove(animator);
    }

    @Override
    public List<IAnimator> getAnimators() {
        // Returns the live list, so callers see and make changes directly.
        return d_animators;
    }

    public void addListener(ISessionListener listener) {
        if (!d_listeners.contains(listener)) {
            d_listeners.add(listener);
        }
    }

    public void removeListener(ISessionListener listener) {
        d_listeners.remove(listener);
    }

    public List<ISessionListener> getListeners() {
        return d_listeners;
    }

    @Override
    public void wakeUp() {
        // Also true during animate(), so wake-ups posted by animators themselves are dropped.
        if (d_awake.get()) {
            //Already going to consume the next wake up call anyway.
            return;
        }
        getEvents().changed(this, WAKE_UP);
    }

    @Override
    public double getFPS() {
        return d_fps.getFPS();
    }

    public boolean isAnimating() {
        return d_animating.get();
    }

    public boolean animate() {
        d_fps.start();
        d_animating.set(true);
        d_awake.set(true);
        getEvents().pause();

        boolean complete = true;
        // Iterating a copy lets an animator add or remove animators during its own update.
        for(IAnimator anim : new ArrayList<>(d_animators)) {
            // The non-short-circuit &= still updates every animator after one returns false; with
            // no animators the result is true.
            complete &= anim.update(this);
        }

        getEvents().resume();
        d_animating.set(false);
        d_awake.set(false);
        d_fps.stop();

        return complete;
    }

    public void setTimeRange(double minTime, double maxTime) {
        set(TIME_RANGE, new double[] {minTime, maxTime});
    }

    private class Events extends melvotra.util.Events {

        @Override
        protected void fireAndClearEvents() {
            if (d_animating.get()) {
                super.fireAndClearEvents();
            } else {
                // compareAndSet makes only the first event after animate() notify listeners, and
                // only when there are listeners to notify.
                if (!d_listeners.isEmpty() && d_awake.compareAndSet(false, true)) {
                    for (ISessionListener listener : d_listeners) {
                        listener.eventPosted(AnimSession.this);
                    }
                }
            }
        }
    }
}
