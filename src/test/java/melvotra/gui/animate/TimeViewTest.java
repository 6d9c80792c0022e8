package melvotra.gui.animate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.animate.AnimSession;
import melvotra.animate.IAnimSession;

class TimeViewTest
{
   private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> into)
   {
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child)) into.add(type.cast(child));
         if (child instanceof Container cc) find(cc, type, into);
      }
      return into;
   }

   private static AbstractButton button(Container c, String text)
   {
      for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<>()))
      {
         if (text.equals(b.getToolTipText()) || text.equals(b.getText())) return b;
      }
      return null;
   }

   @Test
   void playPauseStopAndLoopDriveTheSession() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         // the host animates the session when it is woken up; here the test does it after each change
         AnimSession session = new AnimSession();
         session.setTimeRange(0, 10);
         TimeView view = new TimeView(session, session, TimeView.OPT_LOOP | TimeView.OPT_REVERSE);
         view.connect();
         Container ui = view.getViewUI();

         AbstractButton play = button(ui, "Play");
         assertNotNull(play);
         play.doClick();
         session.animate();
         assertEquals(IAnimSession.State.PLAYING, session.get(IAnimSession.STATE));
         assertEquals("Pause", play.getToolTipText());

         session.set(IAnimSession.TIME, 4.0);
         view.sync();
         button(ui, "Stop").doClick();
         session.animate();
         assertEquals(IAnimSession.State.PAUSED, session.get(IAnimSession.STATE));
         assertEquals(0.0, session.get(IAnimSession.TIME));
         assertEquals("Play", play.getToolTipText());

         button(ui, "Loop").doClick();
         assertTrue(session.get(IAnimSession.TIME_LOOP));
         button(ui, "Reverse").doClick();
         assertEquals(-1.0, session.get(IAnimSession.TIME_SCALE));
         button(ui, "Increase Speed").doClick();
         assertEquals(-2.0, session.get(IAnimSession.TIME_SCALE));
         button(ui, "Move to End").doClick();
         assertEquals(10.0, session.get(IAnimSession.TIME));

         session.set(IAnimSession.TIME_LOOP, false);
         session.animate();
         assertFalse(button(ui, "Loop").isSelected());
         view.disconnect();
      });
   }
}
