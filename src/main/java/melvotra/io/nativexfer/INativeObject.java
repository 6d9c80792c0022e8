package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/** A Java object with a peer on the native side, found there by its key. */
public interface INativeObject extends Keyable
{
   /** @return the class whose native peer type backs this object */
   @SuppressWarnings("rawtypes")
   public Class resolveNativeClass();
}
