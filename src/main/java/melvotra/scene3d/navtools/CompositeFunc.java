/*
 * Routes each input event of a CursorTool to one of several wrapped tool functions, chosen by the
 * kind of event and by whether Shift or Alt is held. A function supplier picks the function. By
 * default this is KeyModFunctions, keyed by the nine int constants. CompositeFunc keeps the chosen
 * function as current and forwards drawing, cursor, snap and mouse calls to it. A press selects a
 * gesture function and a release selects a move function; a release without a real drag also runs
 * the click function. Every change of function marks the tool dirty and repaints it, and a null
 * choice falls back to a do-nothing default.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point2d;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * Composite IToolFunction, for adding different behavior to a {@link CursorTool} depending
 * on the current input state. Different functions are used depending on whether a press/click, drag/gesture,
 * or move event is happening; in addition, depending on the current meta-key state (shift, alt, none), 
 * different tools can be used for the above event types.
 */
public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
	/**
	 * Slot keys for KeyModFunctions, laid out as modifier state times three plus event kind (move
	 * 0, gesture 1, click 2), e.g. Shift is 2, so SHIFT_EVENT_CLICK is 2*3+2 = 8.
	 */
	public static final int NULL_EVENT_MOVE = 0;
	public static final int NULL_EVENT_GESTURE = 1;
	public static final int NULL_EVENT_CLICK = 2;
	public static final int ALT_EVENT_MOVE = 3;
	public static final int ALT_EVENT_GESTURE = 4;
	public static final int ALT_EVENT_CLICK = 5;
	public static final int SHIFT_EVENT_MOVE = 6;
	public static final int SHIFT_EVENT_GESTURE = 7;
	public static final int SHIFT_EVENT_CLICK = 8;

	/**
	 * Event types for event tool function selection.
	 */
	public static enum EventType {
		/**
		 * ACTIVATE carries neither a mouse nor a key event, so suppliers receive both events as
		 * null for it.
		 */
		MOUSE_PRESS(true, false),
		MOUSE_CLICK(true, false),
		MOUSE_RELEASE(true, false),
		KEY_PRESS(false, true),
		KEY_RELEASE(false, true),
		ACTIVATE(false,false);
		public final boolean mouse, key;
		private EventType(boolean mouse, boolean key) {this.mouse = mouse; this.key = key; }
	}

	public static interface IFuncSupplier<T extends CursorTool> {
		/**
		 * @return Tool function for given input state. Input state is one of @param etype,
		 * with given @param mevt and @param kevt.
		 * <p>
		 * Note: either mevt or kevt can be ignored; both are provided for flexible behavior.
		 */
		public abstract IToolFunction<T> get(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt);


		/**
		 * @return Stream of all functions used by this supplier, for forwarding calls like
		 * {@link melvotra.scene3d.navtools.IToolFunction#cancel(CursorTool)}.
		 */
		public Stream<? extends IToolFunction<T>> getAll();
	}

	/**
	 * Fallback whenever a supplier returns null, which keeps d_currentTool non-null from
	 * construction on.
	 */
	private final IToolFunction d_defaultTool;
	/**
	 * Can be replaced through setFuncSupplier, but setEventTool and setToolEvents swap any
	 * non-KeyModFunctions supplier for a fresh, empty KeyModFunctions.
	 */
	private IFuncSupplier<T> d_getFunction = new KeyModFunctions<T>();
	private IToolFunction<T> d_currentTool;

	public CompositeFunc() {
		d_defaultTool = new DefaultTool<T>();
		d_currentTool = d_defaultTool;
	}

	public void setFuncSupplier(IFuncSupplier<T> supplier) { d_getFunction = supplier; }
	public IFuncSupplier<T> getFuncSupplier() { return d_getFunction; }

	@Override
	public boolean cancel(T tool) {
		// A one-element array lets the lambda accumulate a result; |= does not short-circuit, so
		// every distinct function is cancelled even after one reports a change.
		boolean modified[] = { false };
		d_getFunction.getAll().forEach(func -> modified[0] |= func.cancel(tool));
		return modified[0];
	}

	/**
	 * Replacing a custom supplier here discards all functions that supplier held.
	 */
	private KeyModFunctions<T> getEventFunc() {
		if (!(d_getFunction instanceof KeyModFunctions))
			d_getFunction = new KeyModFunctions<T>();
		return (KeyModFunctions<T>) d_getFunction;
	}

	public void setEventTool(int event, IToolFunction tool) { getEventFunc().setEventTool(event,tool); }
	public void setToolEvents(IToolFunction tool, int... events) { getEventFunc().setToolEvents(tool,events);}

	public IToolFunction<T> getCurrentFunc() { return d_currentTool; }

	/**
	 * Activation passes no events; KeyModFunctions answers with the NULL_EVENT_MOVE function,
	 * ignoring modifiers.
	 */
	@Override
	public void activate(T tool) { updateFunc(tool,EventType.ACTIVATE,null,null); }
	@Override
	public boolean showDragGuides(T tool) { return d_currentTool.showDragGuides(tool); }
	@Override
	public boolean isDrawable(T tool) { IToolFunction func = d_currentTool; return (func != null && func.isDrawable(tool)); }
	@Override
	public boolean isAltMenuAccessEnabled() {
		// With KeyModFunctions, Alt menu access is allowed only while no Alt slot is mapped, so
		// Alt is not claimed by a tool; other suppliers defer to the current function.
		if (d_getFunction instanceof KeyModFunctions)
			return getEventFunc().isAltMenuAccessEnabled();
		else return d_currentTool.isAltMenuAccessEnabled();
	}

	@Override
	public Cursor getCursor(T tool) { return d_currentTool.getCursor(tool); }

	@Override
	public String getStatusMessage(T tool) { return d_currentTool.getStatusMessage(tool); }

	@Override
	public boolean enableZoomAboutPoint(T tool) { return d_currentTool.enableZoomAboutPoint(tool); }

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return d_currentTool.getSnapInfo(tool); }
	@Override
	public ISnapConstraint getSnapConstraint(T tool) { return d_currentTool.getSnapConstraint(tool); }
	@Override
	public ISnapConstraint getDefaultConstraint(T tool) { return d_currentTool.getDefaultConstraint(tool); }

	/**
	 * Builds a synthetic mouse event from a key event, using the key event's component, time and
	 * modifiers. Its position is the window location of the tool's P1 reference snap point,
	 * truncated to int, with click count 1. The button is the first pressed button, or 0 (no
	 * button) when none is pressed.
	 */
	private MouseEvent newMouseEvent(CursorTool tool, KeyEvent e, int event) {
		// use first pressed button for mouse event code
		int pressedBtn = tool.getPressedButtons().isEmpty() ? 0 :
				  tool.getPressedButtons().iterator().next().intValue();
		Point2d loc = tool.getView().viewScreenToWindowScreen(tool.getP1().referenceSnapSc);
		MouseEvent evt = new MouseEvent(e.getComponent(), event, e.getWhen(),
				  e.getModifiersEx(), (int)loc.x, (int)loc.y, 1, false, pressedBtn);
		return evt;
	}

	/* Switch tool on keyboard event.
	 * If dragging, switch to new tool by sending sequence of mouse release, then
	 * press, so the tool classes over multiple modes remember their starting points.
	 */
	private void updateKeyEvent(T tool, EventType type, KeyEvent e) {
		// The supplier sees the key event's modifiers, so pressing Shift during a drag selects the
		// SHIFT_EVENT_GESTURE function.
		IToolFunction newTool = d_getFunction.get(tool, type, null, e);
		// An unchanged choice sends no synthetic events at all.
		if (newTool == d_currentTool)
			return;
		if (tool.isDragging()) {
			// send 'virtual' release and press as dragged enters new mode;
			// this is to help tool classes over multiple modes remember their starting points.
			MouseEvent evt = newMouseEvent(tool,e,MouseEvent.MOUSE_RELEASED);
			// The release must reach the old function before the switch and the press the new one
			// after it, so the new function starts its gesture at the current point.
			d_currentTool.mouseReleased(tool, evt);
			setCurrentTool(tool, newTool);
			evt = newMouseEvent(tool,e,MouseEvent.MOUSE_PRESSED);
			d_currentTool.mousePressed(tool, evt);
		} else { // not dragging, just treat as mouse move
			setCurrentTool(tool, newTool);
			// Without a drag, a synthetic move lets the new function refresh its hover state under
			// the pointer.
			MouseEvent evt = newMouseEvent(tool,e,MouseEvent.MOUSE_MOVED);
			d_currentTool.mouseMoved(tool, evt);
		}
	}
	
	@Override
	public void keyPressed(T tool, KeyEvent e) { updateKeyEvent(tool, EventType.KEY_PRESS, e); }

	@Override
	public void keyReleased(T tool, KeyEvent e) { updateKeyEvent(tool, EventType.KEY_RELEASE, e);	}


	@Override
	public void mousePressed(T tool, MouseEvent e) {
		// The function is chosen before the press is delivered, so the press reaches the gesture
		// function for the modifiers held at press time.
		updateFunc(tool, EventType.MOUSE_PRESS, e, null);
		d_currentTool.mousePressed(tool, e);
	}

	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		d_currentTool.mouseMoved(tool, e);
		// The cursor is refreshed after each move because the current function may change it.
		updateCursor(tool);
	}

	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		d_currentTool.mouseDragged(tool, e);
		updateCursor(tool);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		// The release first goes to the gesture function that received the press, before any
		// switch.
		d_currentTool.mouseReleased(tool, e);
		// check for click
		if (!tool.dragAboveTolerance(0)) {
			// The current function is saved so it can be restored after the click function has
			// run.
			IToolFunction currTool = d_currentTool;
			IToolFunction clickTool = d_getFunction.get(tool, EventType.MOUSE_CLICK, e, null);
			if (clickTool != null) {
				// No cursor update here since the previous function is restored right after,
				// though the switch still repaints.
				setCurrentTool(tool,clickTool,false);
				// send 'virtual' press+release for click event
				clickTool.mousePressed(tool, e);
				clickTool.mouseReleased(tool, e);
				setCurrentTool(tool,currTool);
			}
		}
		// After any release, the move function for the current modifiers takes over; e.g.
		// releasing with no keys held selects NULL_EVENT_MOVE.
		updateFunc(tool, EventType.MOUSE_RELEASE, e, null);
		updateCursor(tool);
	}

	private void updateFunc(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt) {
		setCurrentTool(tool, d_getFunction.get(tool,etype,mevt,kevt));
	}

	public void setCurrentTool(T ct, IToolFunction tool) { setCurrentTool(ct,tool,true); }

	/**
	 * Passing the already-current function does nothing, including no repaint; null is replaced by
	 * the default function.
	 */
	public void setCurrentTool(T ct, IToolFunction tool, boolean updateCursor) {
		if (tool == d_currentTool)
			return;
		if (tool == null)
			tool = d_defaultTool;
		d_currentTool = tool;
		if (updateCursor)
			updateCursor(ct);
		// force tool repaint with new tool's drawable info
		ct.markNativeDirty();
		ct.repaintSurface();
	}

	private void updateCursor(T tool) {
		Cursor cursor = d_currentTool.getCursor(tool);
		tool.setToolCursor(cursor);
		tool.showToolCursor();
	}

	@Override
	public Stream<? extends IToolFunction<T>> getWrappedFuncs(T tool) {
		// Returns every function the supplier holds, not only the current one.
		return d_getFunction.getAll();
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) { d_currentTool.mouseEntered(tool, e); }
	@Override
	public void mouseExited(T tool, MouseEvent e) {	d_currentTool.mouseExited(tool, e); }

	@Override
	public boolean animate(T tool, IAnimSession session) { return d_currentTool.animate(tool, session); }

	@Override
	public void mouseWheelMoved(T tool, MouseWheelEvent e) { d_currentTool.mouseWheelMoved(tool, e);	}

	/**
	 * Inert function with no cursor, no drawing and no drag guides; the remaining calls use
	 * AToolFunction's behaviour.
	 */
	private static class DefaultTool<T extends CursorTool> extends AToolFunction<T> {
		public DefaultTool() { }
		@Override
		public Cursor getCursor(T tool) { return null; }
		@Override
		public boolean isDrawable(T tool) { return false; }
		@Override
		public boolean showDragGuides(T tool) { return false; }
		@Override
		public void mouseDragged(T tool, MouseEvent e) { }
		@Override
		public void mouseMoved(T tool, MouseEvent e) { }
		@Override
		public void mousePressed(T tool, MouseEvent e) { }
		@Override
		public void mouseReleased(T tool, MouseEvent e) { }
		@Override
		public void mouseEntered(T tool, MouseEvent e) { }
		@Override
		public void mouseExited(T tool, MouseEvent e) {	}
	}

	/**
	 * Implementation of IFuncSupplier for switching tools depending on pressed keyboard modifiers.
	 */
	public static class KeyModFunctions<T extends CursorTool> implements IFuncSupplier<T> {
		/**
		 * A LinkedHashMap keeps slots in insertion order, so getAll streams functions in the order
		 * they were first mapped.
		 */
		private final Map<Integer,IToolFunction<T>> d_eventToolMap;

		public KeyModFunctions() {
			d_eventToolMap = new LinkedHashMap<>();
		}

		@Override
		public IToolFunction<T> get(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt) {
			// Modifiers come from the mouse event if present, else the key event, else 0, meaning
			// no modifiers.
			int mod = mevt != null ? mevt.getModifiersEx() : kevt != null ? kevt.getModifiersEx() : 0;
			Supplier<IToolFunction<T>> getGesture = () -> {
				// Shift is tested first, so with Shift and Alt both held the Shift slot wins.
				if (shiftPressed(mod))
					return d_eventToolMap.get(SHIFT_EVENT_GESTURE);
				else if (altPressed(mod))
					return d_eventToolMap.get(ALT_EVENT_GESTURE);
				else return d_eventToolMap.get(NULL_EVENT_GESTURE);
			};
			Supplier<IToolFunction<T>> getMove = () -> {
				if (shiftPressed(mod))
					return d_eventToolMap.get(SHIFT_EVENT_MOVE);
				else if (altPressed(mod))
					return d_eventToolMap.get(ALT_EVENT_MOVE);
				else return d_eventToolMap.get(NULL_EVENT_MOVE);
			};
			// An unmapped slot yields null, which setCurrentTool turns into the default function.
			switch (etype) {
				case MOUSE_PRESS:
					return getGesture.get();
				case MOUSE_CLICK:
					if (shiftPressed(mod))
						return d_eventToolMap.get(SHIFT_EVENT_CLICK);
					else if (altPressed(mod))
						return d_eventToolMap.get(ALT_EVENT_CLICK);
					else return d_eventToolMap.get(NULL_EVENT_CLICK);
				case MOUSE_RELEASE:
					return getMove.get();
				case KEY_PRESS:
				case KEY_RELEASE:
					// Key changes keep the event kind: the gesture slot during a drag, otherwise
					// the move slot.
					return tool.isDragging() ? getGesture.get() : getMove.get();
				case ACTIVATE:
					return d_eventToolMap.get(NULL_EVENT_MOVE);
				// Unreachable for the declared enum values; returns null if assertions are
				// disabled.
				default: assert(false); return null;
			}
		}

		@Override
		public Stream<? extends IToolFunction<T>> getAll() { return d_eventToolMap.values().stream().distinct(); }

		private boolean shiftPressed(int eventModifiers) {
			// Uses the extended down-mask bits, matching the getModifiersEx values passed in.
			return (eventModifiers & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
		}

		private boolean altPressed(int eventModifiers) {
			return (eventModifiers & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK;
		}

		/**
		 * A null function removes the slot, so later lookups fall back to the default function.
		 */
		public void setEventTool(int event, IToolFunction<T> tool) {
			if (tool == null)
				d_eventToolMap.remove(event);
			else d_eventToolMap.put(event,tool);
		}

		/**
		 * Maps one function to several slots, e.g. NULL_EVENT_MOVE and NULL_EVENT_GESTURE; any
		 * earlier function in those slots is overwritten.
		 */
		public void setToolEvents(IToolFunction<T> tool, int... events) {
			for (int evt : events)
				setEventTool(evt, tool);
		}

		public boolean isAltMenuAccessEnabled() {
			return (!d_eventToolMap.containsKey(ALT_EVENT_CLICK) &&
					!d_eventToolMap.containsKey(ALT_EVENT_GESTURE) && !d_eventToolMap.containsKey(ALT_EVENT_MOVE));
		}
	};

}
