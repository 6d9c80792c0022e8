package melvotra.gui.tool;

/** Gives the input devices whose state tools may query. */
public interface IDeviceManager {
   SwingKeyboard getKeyboard();
   SwingMouse getMouse();
}
