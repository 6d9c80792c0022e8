package melvotra.io.nativexfer;

/** A native object whose data is pushed to its peer whenever it becomes dirty. */
public interface INativelyMirrored extends INativeObject
{
   public void writeNativeData(INativeStream out);

   public void markNativeClean();

   public void markNativeDirty();
}
