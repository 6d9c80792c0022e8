package melvotra.gui;

import java.util.List;

/**
 * Application hooks called by CrashCatcher when the application crashes.
 */
public interface ICrashHandler {
   /** Saves what can be saved; adds messages to show to the user. */
   void cleanup(Application app, List<String> messages);

   /** Directory for the crash log, or null for the default one. */
   String getLogFileDir();
}
