package melvotra.gui.animate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import javax.swing.Timer;

public class AnimUtil {
   /**
    * Starts a repeating Swing timer calling action on owner every ms milliseconds.
    * The timer holds owner weakly and stops itself once owner is collected.
    */
   public static <T> Timer newTimer(int ms, T owner, Consumer<? super T> action) {
      final WeakReference<T> ref = new WeakReference<>(owner);
      Timer timer = new Timer(ms, null);
      timer.addActionListener(new ActionListener() {
         @Override public void actionPerformed(ActionEvent e) {
            T o = ref.get();
            if (o == null) {
               timer.stop();
            } else {
               action.accept(o);
            }
         }
      });
      timer.start();
      return timer;
   }
}
