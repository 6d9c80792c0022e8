package melvotra.gui.wizard;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;

import melvotra.gui.guiPanel;

/**
 * One step of a {@link WizardDlg}: a panel with a subtitle, which loads from and saves to the wizard's data, tells
 * which actions (0 = cancel, 1 = next, 4 = finish) are enabled and which card comes next. Observers are told when
 * the card is shown, when the subtitle changes and after the user clicked or typed in the card (so the dialog updates
 * its buttons).
 * The preferred size is the largest of this card and {@link #getMaxCardSize()}, so the dialog fits the cards to come.
 */
public abstract class AWizardCard<T> extends guiPanel
{
   private static final long serialVersionUID = 2467453405862232371L;

   private final Observable d_observable = new Observable() {
      @Override
      public void notifyObservers() {
         setChanged();
         super.notifyObservers();
      }
   };
   private final AWTEventListener d_inputListener = e -> {
      if ((e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == KeyEvent.KEY_RELEASED)
            && e.getSource() instanceof java.awt.Component
            && SwingUtilities.isDescendingFrom((java.awt.Component) e.getSource(), this))
         SwingUtilities.invokeLater(d_observable::notifyObservers);
   };
   private String d_subTitle;

   public AWizardCard(String subTitle)
   {
      d_subTitle = subTitle;
   }

   /** The wizard dialog this card is shown in, or null. */
   @SuppressWarnings("unchecked")
   public WizardDlg<T> getWizard()
   {
      return (WizardDlg<T>) SwingUtilities.getAncestorOfClass(WizardDlg.class, this);
   }

   public String getSubTitle()
   {
      return d_subTitle;
   }

   public void setSubTitle(String subTitle)
   {
      d_subTitle = subTitle;
      d_observable.notifyObservers();
   }

   public void addObserver(Observer o)
   {
      d_observable.addObserver(o);
   }

   public void removeObserver(Observer o)
   {
      d_observable.deleteObserver(o);
   }

   /** @param action 0 = cancel, 1 = next, 4 = finish */
   public abstract boolean isActionEnabled(T data, int action);

   public abstract void initFrom(T data);

   public abstract void saveTo(T data);

   public abstract void cancel();

   /** @return the card after this one, or null if this is the last */
   public abstract AWizardCard<T> getNext();

   /** @return the size the dialog must have room for while this card shows; by default this card's own size */
   protected Dimension getMaxCardSize()
   {
      return super.getPreferredSize();
   }

   /** @return the largest of this card and the next one (with its own maximum) */
   protected Dimension getMaxSizeThisOrNext()
   {
      AWizardCard<T> next = getNext();
      return next == null ? super.getPreferredSize() : getMaxDimension(super.getPreferredSize(), next.getPreferredSize());
   }

   protected static Dimension getMaxDimension(Dimension... dims)
   {
      Dimension max = new Dimension();
      for (Dimension d : dims)
         max.setSize(Math.max(max.width, d.width), Math.max(max.height, d.height));
      return max;
   }

   @Override
   public Dimension getPreferredSize()
   {
      return isPreferredSizeSet() ? super.getPreferredSize() : getMaxDimension(super.getPreferredSize(), getMaxCardSize());
   }

   @Override
   public void addNotify()
   {
      super.addNotify();
      SwingUtilities.invokeLater(d_observable::notifyObservers);
      Toolkit.getDefaultToolkit().addAWTEventListener(d_inputListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
   }

   @Override
   public void removeNotify()
   {
      Toolkit.getDefaultToolkit().removeAWTEventListener(d_inputListener);
      super.removeNotify();
   }
}
