package melvotra.gui;

/**
 * Edits an object of type T in a panel.
 */
public interface IEditor<T> {
   void init(T dataObj);

   T commit(T dataObj);

   default T preview(T previewObj) {
      return commit(previewObj);
   }

   guiPanel getEditorPanel();
}
