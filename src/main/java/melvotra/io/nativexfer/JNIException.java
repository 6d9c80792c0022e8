package melvotra.io.nativexfer;

/** Raised when a call into the native side fails. */
public class JNIException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public JNIException(String msg)
   {
      super(msg);
   }

   public JNIException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
