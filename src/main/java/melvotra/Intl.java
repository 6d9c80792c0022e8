package melvotra;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Looks up the translation of user-visible text; text without a translation is returned as it is. */
public final class Intl {
   private static ResourceBundle s_bundle;
   private static boolean s_loaded;

   private Intl() {}

   public static String intl(String text) {
      ResourceBundle bundle = getBundle();
      if (text == null || bundle == null || !bundle.containsKey(text))
         return text;
      return bundle.getString(text);
   }

   private static synchronized ResourceBundle getBundle() {
      if (!s_loaded) {
         s_loaded = true;
         try {
            s_bundle = ResourceBundle.getBundle("melvotra.intl");
         } catch (MissingResourceException e) {
            s_bundle = null;
         }
      }
      return s_bundle;
   }
}
