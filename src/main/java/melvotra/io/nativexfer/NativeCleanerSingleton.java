package melvotra.io.nativexfer;

import java.lang.ref.Cleaner;

/** The one cleaner that releases native peers and keys of unreachable objects. */
public final class NativeCleanerSingleton
{
   private static final Cleaner s_cleaner = Cleaner.create();

   private NativeCleanerSingleton() {}

   public static Cleaner getCleaner()
   {
      return s_cleaner;
   }
}
