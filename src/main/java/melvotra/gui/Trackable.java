package melvotra.gui;

/** Something whose progress can be followed as a current count out of a total. */
public interface Trackable {
   int getTotal();

   int getCurrent();
}
