package melvotra.gui;

/**
 * A view onto a Document.
 */
public interface View {
   void close();

   void update(Document doc);
}
