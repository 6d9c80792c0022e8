package melvotra.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Application frame. Closing it runs its close command, or closes it.
 * It remembers its last normal bounds and extended state to save them.
 */
public class guiFrame extends JFrame {
   private static final long serialVersionUID = 1L;

   /** Bounds of the frame when last in normal state, and its extended state. */
   public static class FrameProps {
      public Rectangle lastBounds;
      public int lastExtendedState = Frame.NORMAL;
   }

   private final FrameProps d_props = new FrameProps();
   private final WaitCursorMgr d_waitCursorMgr = new WaitCursorMgr(this);
   private Command d_closeCommand;
   private View d_view;

   public guiFrame() {
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            if (d_closeCommand != null) {
               d_closeCommand.execute();
            } else {
               close();
            }
         }
      });
      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(ComponentEvent e) {
            recordBounds();
         }

         @Override
         public void componentMoved(ComponentEvent e) {
            recordBounds();
         }
      });
      addWindowStateListener(e -> d_props.lastExtendedState = e.getNewState());
   }

   private void recordBounds() {
      if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == 0 && isShowing()) {
         d_props.lastBounds = getBounds();
      }
   }

   public FrameProps getFrameProps() {
      d_props.lastExtendedState = getExtendedState();
      return d_props;
   }

   public void setCloseCommand(Command cmd) {
      d_closeCommand = cmd;
   }

   public WaitCursorMgr getWaitCursorMgr() {
      return d_waitCursorMgr;
   }

   public View getView() {
      return d_view;
   }

   public void setView(View view) {
      d_view = view;
   }

   /** Sizes the frame to the given fraction of the screen. */
   public void setSize(double ratio) {
      Rectangle screen = getGraphicsConfiguration().getBounds();
      setSize(new Dimension((int) (screen.width * ratio), (int) (screen.height * ratio)));
   }

   public void center() {
      setLocationRelativeTo(null);
   }

   /** Closes the view and the frame; returns false if the frame stays open. */
   public boolean close() {
      if (d_view != null) {
         d_view.close();
      }
      if (Application.getApp() != null) {
         Application.getApp().removeFrame(this);
      }
      dispose();
      return true;
   }
}
