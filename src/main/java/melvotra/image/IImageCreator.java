package melvotra.image;

public interface IImageCreator {
   /** Returns the image named id, or null if it can't be made. */
   IImage create(String id);
}
