package melvotra.util;

/** A warning with the action taken about it. */
public class Warning implements IWarning {
   public final static int WARNINGINFO_WARNING = 0;
   public final static int WARNINGINFO_ACTION = 1;

   private final String d_warning;
   private final String d_action;

   public Warning(String warning, String action) {
      d_warning = warning;
      d_action = action;
   }

   @Override
   public Comparable getWarningInfo(int type) {
      switch (type) {
         case WARNINGINFO_WARNING: return d_warning;
         case WARNINGINFO_ACTION: return d_action;
         default: throw new IllegalArgumentException("Unknown warning info type: " + type);
      }
   }

   @Override
   public String toString() {
      return d_warning + " (" + d_action + ")";
   }
}
