package melvotra.gui;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Text field to search a set of objects by their text; observers are told
 * when the search text changes.
 */
public class SearchField<T> extends guiTextField implements IObservable {
   private static final long serialVersionUID = 1L;
   private final Supplier<Stream<T>> d_objs;
   private final Function<T, String> d_format;
   private final ObservableProxy d_observers = new ObservableProxy(this);

   /**
    * @param objs the objects searched
    * @param format the text of an object that the search text is looked for in
    */
   public SearchField(Supplier<Stream<T>> objs, Function<T, String> format) {
      d_objs = objs;
      d_format = format;
      getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            d_observers.modified(e);
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            d_observers.modified(e);
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
         }
      });
   }

   /** Accepts the objects whose text contains the search text, ignoring case. */
   public Predicate<T> getFilter() {
      String text = getText().trim().toLowerCase();
      if (text.isEmpty()) {
         return o -> true;
      }
      Set<T> found = d_objs.get().filter(o -> d_format.apply(o).toLowerCase().contains(text))
            .collect(Collectors.toSet());
      return found::contains;
   }

   @Override
   public void addObserver(IObserver observer, boolean weakRef) {
      d_observers.addObserver(observer, weakRef);
   }

   @Override
   public void deleteObserver(IObserver observer) {
      d_observers.deleteObserver(observer);
   }
}
