/*
 * Builds a Swing playback panel that drives an IAnimSession and mirrors the session back into its
 * widgets. The buttons, checkboxes, time field and slider write STATE, TIME, TIME_SCALE or
 * TIME_LOOP to the session. Session events reach update, which refreshes the play/pause icon and
 * the checkboxes, while a timer set up in connect keeps calling syncTime to move the slider and
 * field. Each time the session's values are pushed into a widget, that widget's listeners are
 * stripped first, so the refresh does not write back into the session. connect and disconnect are
 * meant to be called as a pair, and sync runs once at the end of the constructor.
 */
package melvotra.gui.animate;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jscience.physics.units.SI;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IListenerStripper;
import melvotra.gui.Mediator;
import melvotra.gui.ValueField;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.BitOptions;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.theUtil;

/**
 * Interface header:
 * <ul>
 * <li>State: play/pause, slider, loop, reverse, time field
 * </ul>
 *
 */
public class TimeView implements IAnimView, IEventObserver {
    /** 
     * Option: add reverse control
     */
    public static final int OPT_REVERSE = 1;
    /**
     * Option: add loop control
     */
    public static final int OPT_LOOP    = 2;
    
    private final Mediator      d_mediator;
    private final IAnimSession  d_session;
    
    private final BitOptions    d_options;
    private final guiPanel      d_panel;
    private final JSlider       d_timeSlider;
    private final ValueField<UnitDouble>   d_timeField;
    private final JButton       d_playPauseBtn;
    private final JButton       d_stopBtn;
    private final JButton       d_gotoStartBtn;
    private final JButton       d_gotoEndBtn;
    private final JButton       d_incSpeedBtn;
    private final JButton       d_decSpeedBtn;
    private final guiCheckBox  d_reverse;
    private final guiCheckBox  d_loop;
    
    /**
     * Non-null only between connect and disconnect, so it also serves as the "connected" flag that
     * makes both calls idempotent.
     */
    private Timer               d_sliderTimer;

    public TimeView(Mediator mediator, IAnimSession session, int options) {
        this(mediator, session, options, null);
    }

    public TimeView(Mediator mediator, IAnimSession session, int options, Component additionalControls) {
        d_options = new BitOptions(options);
        d_mediator = mediator;
        d_session = session;
        
        d_panel = new guiPanel();
        
        // Toggles only between PAUSED and PLAYING; any other state falls through the switch and is
        // left unchanged.
        d_playPauseBtn = newMediaBtn(Intl.intl("Play"), "Play1", e -> {
            IAnimSession.State state = d_session.get(IAnimSession.STATE);
            switch(state) {
                case PAUSED:  d_session.set(IAnimSession.STATE, IAnimSession.State.PLAYING); break;
                case PLAYING: d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED); break;
            }
        });

        // Pauses first and then rewinds TIME to the start of TIME_RANGE.
        d_stopBtn = newMediaBtn(Intl.intl("Stop"), "Stop1", e -> {
        	d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
        	d_session.set(IAnimSession.TIME, d_session.get(IAnimSession.TIME_RANGE)[0]);
        });
        
        d_gotoStartBtn = newMediaBtn(Intl.intl("Move to Beginning"), "SkipBack", e -> {
            d_session.set(IAnimSession.TIME, d_session.get(IAnimSession.TIME_RANGE)[0] );
        });
        d_gotoEndBtn = newMediaBtn(Intl.intl("Move to End"), "SkipForward", e -> {
            d_session.set(IAnimSession.TIME, d_session.get(IAnimSession.TIME_RANGE)[1] );
        });
        
        // Multiplying keeps the sign, so reverse playback survives speed changes, e.g. -1.0 * 2.0
        // = -2.0 and -2.0 * 0.5 = -1.0.
        d_incSpeedBtn = newMediaBtn(Intl.intl("Increase Speed"), "ScanForward", e -> scaleTime(2.0));
        d_decSpeedBtn = newMediaBtn(Intl.intl("Decrease Speed"), "ScanBack", e -> scaleTime(0.5));
        
        d_reverse = new guiCheckBox(Intl.intl("Reverse"));
        // Negates the scale on every item event instead of deriving the sign from isSelected().
        // This depends on syncSpeed stripping this listener when it sets the box itself; otherwise
        // each programmatic update would flip the direction again.
        d_reverse.addItemListener(e -> d_session.set(IAnimSession.TIME_SCALE, -1.0*d_session.get(IAnimSession.TIME_SCALE) ) );

        d_loop = new guiCheckBox(Intl.intl("Loop"));
        d_loop.addItemListener(e -> d_session.set(IAnimSession.TIME_LOOP, d_loop.isSelected() ) );
        
        d_timeField = new ValueField<UnitDouble>(
            new UnitDoubleFormat(new ConstantUnitSrc(SI.SECOND),
                              true/*userScaled*/, 1/*digit precision*/),
            new UnitDouble(0.0,SI.SECOND));
        // The committed value is converted to seconds before it is written to TIME.
        d_timeField.addValueCommitListener(evt -> {
            d_session.set(IAnimSession.TIME, d_timeField.getValue().get(SI.SECOND));
        });
        
        d_timeSlider = new JSlider();
        // The slider runs from JSlider's default minimum of 0 up to 2000 steps across TIME_RANGE,
        // e.g. a 0 to 10 s range gives 0.005 s per step.
        d_timeSlider.setMaximum(2000);
        d_timeSlider.setFocusable(false);
        d_timeSlider.addChangeListener(new SliderListener());
        d_timeSlider.setMajorTickSpacing(0);
        d_timeSlider.setMinorTickSpacing(0);
        d_timeSlider.setPaintTicks(true);
         
        guiPanel playStopPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(playStopPnl);
        gb.colSpace = 3;
        List rowOpts = new ArrayList();
        
        rowOpts.addAll(Arrays.asList(
            d_playPauseBtn, d_stopBtn, Box.createHorizontalStrut(3),
            d_gotoStartBtn, d_decSpeedBtn, d_incSpeedBtn, d_gotoEndBtn,
            Box.createHorizontalStrut(3),
            d_timeField ) );
        
        // With both options the two checkboxes are stacked in their own sub-panel; with only one,
        // it goes inline in the button row after a 3-pixel strut.
        if (d_options.get(OPT_LOOP) && d_options.get(OPT_REVERSE)) {
            rowOpts.add(Box.createHorizontalStrut(3));
            guiPanel cbPnl = new guiPanel();
            GridBagHelper gb2 = new GridBagHelper(cbPnl);
            gb2.rowSpace = 0;
            gb2.addRow(d_reverse);
            gb2.addRow(d_loop);
            gb2.finalizeRows();
            rowOpts.add(cbPnl);
        } else 
        if (d_options.get(OPT_REVERSE)) {
            rowOpts.add(Box.createHorizontalStrut(3));
            rowOpts.add(d_reverse);
        } else
        if (d_options.get(OPT_LOOP)) {
            rowOpts.add(Box.createHorizontalStrut(3));
            rowOpts.add(d_loop);
        }

        if (additionalControls != null) {
            rowOpts.add(Box.createHorizontalStrut(3));
            rowOpts.add(additionalControls);
        }
        
        rowOpts.add(0);
        gb.addRow(theUtil.toArray(rowOpts, Object.class));
        
        gb = new GridBagHelper(d_panel, false);
        d_panel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        gb.rowSpace = 4;
        gb.addRow(d_timeSlider, GridBagHelper.Anchor.CENTER, 0, 1.0);
        gb.addRow(playStopPnl, GridBagHelper.Anchor.CENTER, 0);
        
        // Brings every widget in line with the session right away, before any event or timer tick
        // arrives.
        sync();
    }

    public void connect() {
        if (d_sliderTimer != null) return;
        d_mediator.getEvents().addObserver(this);
        // Polling through syncTime is the only path by which TIME reaches the slider and field,
        // because update does not react to TIME changes.
        d_sliderTimer = AnimUtil.newTimer(16, this, TimeView::syncTime);
    }
    
    public void disconnect() {
        if (d_sliderTimer == null) return;
        d_sliderTimer.stop();
        d_sliderTimer = null;
        // Releases in the reverse order of connect: the timer is stopped before the observer is
        // removed.
        d_mediator.getEvents().removeObserver(this);
    }

    /** local listener to map slider onto current time */
    private class SliderListener implements ChangeListener {
        /**
         * Remembers the slider's last getValueIsAdjusting value, so start and end of a drag are
         * seen as edges rather than on every change event.
         */
        private boolean             d_slidingTime = false;
        private IAnimSession.State  d_stateBeforeSliding = IAnimSession.State.PAUSED;
        
        public void stateChanged(ChangeEvent e) {
            // When a drag starts, the current state is saved and playback is paused; on release
            // the saved state is restored, so a drag started while playing resumes playing.
            if (d_slidingTime != d_timeSlider.getValueIsAdjusting()) {
                d_slidingTime = d_timeSlider.getValueIsAdjusting();
                // start/stop sliding
                if (d_slidingTime) {
                    d_stateBeforeSliding = d_session.get(IAnimSession.STATE);
                    d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
                } else {
                    d_session.set(IAnimSession.STATE, d_stateBeforeSliding);
                }
            }
            
            // Maps the slider position linearly onto TIME_RANGE, e.g. value 500 of 2000 with range
            // [2, 10] gives 2 + 8 * 0.25 = 4.0.
            double t = (double)d_timeSlider.getValue()/(double)d_timeSlider.getMaximum();
            double[] range = d_session.get(IAnimSession.TIME_RANGE);
            double time = range[0] +(range[1]-range[0])*t;
            d_session.set(IAnimSession.TIME, time);
        }
    }

    private void scaleTime(double mult) {
        double newScale = d_session.get(IAnimSession.TIME_SCALE) * mult;
        d_session.set(IAnimSession.TIME_SCALE, newScale);
    }
 
    private static JButton newMediaBtn(String tooltip,String icon,ActionListener action) {
        // Every icon name is resolved under the "media/" prefix, both here and in setMediaIcons.
        return guiUtil.newMediaBtn(tooltip,"media/"+icon,action);
    }
    private static void setMediaIcons(JButton button,String icon) {
        guiUtil.setMediaIcons(button,"media/"+icon);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // IAnimView Interface
    ///////////////////////////////////////////////////////////////////////////

    public guiPanel getViewUI() {
        return d_panel;
    }
    
    /**
     * Reacts only to STATE, TIME_SCALE and TIME_LOOP changes of this view's own session.
     */
    public void update(Events events) {
        IEventRecord<IAnimSession> evts = events.getEvents(IAnimSession.class);
        if (evts.isChanged(d_session, IAnimSession.STATE))      { syncState(); }
        if (evts.isChanged(d_session, IAnimSession.TIME_SCALE)) { syncSpeed(); }
        if (evts.isChanged(d_session, IAnimSession.TIME_LOOP))  { syncLoop();  }
    }
    
    public void sync() {
        syncState();
        syncLoop();
        syncSpeed();
        syncTime();
    }
    
    private void syncState() {
    	IAnimSession.State state = d_session.get(IAnimSession.STATE);
        // Any state other than PAUSED shows the Pause icon and tooltip, so the button always
        // offers the opposite action.
        switch(state) {
            case PAUSED: {
                d_playPauseBtn.setToolTipText(Intl.intl("Play"));
                setMediaIcons(d_playPauseBtn, "Play1"); break;
            }
            default: {
                d_playPauseBtn.setToolTipText(Intl.intl("Pause"));
                setMediaIcons(d_playPauseBtn, "Pause"); break;
            }
        }
    }
    
    private void syncSpeed() {
        double scale = d_session.get(IAnimSession.TIME_SCALE);
        IListenerStripper listeners = guiUtil.stripListeners(d_reverse);
        // A negative scale means reverse playback. The listeners are removed around setSelected so
        // the negating item listener does not fire.
        d_reverse.setSelected( scale < 0 );
        listeners.restore();
    }
    
    private void syncLoop() {
        boolean loop = d_session.get(IAnimSession.TIME_LOOP);
        // Listeners are stripped so setting the box does not write TIME_LOOP straight back to the
        // session.
        IListenerStripper listeners = guiUtil.stripListeners(d_loop);
        d_loop.setSelected(loop);
        listeners.restore();
    }
    
    private void syncTime() {
        double t = d_session.get(IAnimSession.TIME);
        double trange[] = d_session.get(IAnimSession.TIME_RANGE);
        // Stop is enabled only once time has moved past the start of the range.
        d_stopBtn.setEnabled(t > trange[0]);
        double tRange = trange[1]-trange[0];
        // Inverse of the SliderListener mapping, truncated by the int cast, e.g. t = 4.003 in [2,
        // 10] gives (2.003 / 8) * 2000 = 500.75, which becomes 500.
        int sliderPos = (int)( ((t-trange[0])/tRange)*d_timeSlider.getMaximum() );
        // Without stripping, setValue would call SliderListener, which would write the truncated
        // position back as TIME, e.g. snapping 4.003 to 4.0 on every tick.
        IListenerStripper sliderListeners = guiUtil.stripListeners(
            d_timeSlider::addChangeListener,
            d_timeSlider::getChangeListeners,
            d_timeSlider::removeChangeListener);
        d_timeSlider.setValue(sliderPos);
        sliderListeners.restore();
        // Compares seconds exactly and rewrites the field only when it differs, with commit
        // listeners stripped so the rewrite does not set TIME again.
        if (d_timeField.getValue().get(SI.SECOND) != t) {
            IListenerStripper fieldListeners = guiUtil.stripListeners(
                d_timeField::addValueCommitListener,
                d_timeField::getValueCommitListeners,
                d_timeField::removeValueCommitListener);
            d_timeField.setTypedValue(new UnitDouble(t, SI.SECOND));
            fieldListeners.restore();
        }
    }
}
