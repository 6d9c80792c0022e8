package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/** Receives all keyboard and mouse input of a tool target. */
public interface IDeviceListener extends MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
}
