/* Stand-in for the CrypKey licensing SDK's static API, which can't be had here.
 * It always refuses: the application is not authorised, no ready-to-try trial is left,
 * site keys are rejected and there is no licence to kill. Each error code is explained in words. */
package melvotra.license2.crypkey;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;

public class CrypKeyAPI {
   public static final int ERR_NOT_AUTHORIZED = -1;
   public static final int ERR_NO_TRIAL = -2;
   public static final int ERR_BAD_SITE_KEY = -3;
   public static final int ERR_NO_LICENSE = -4;
   public static final int ERR_NOT_INITIALIZED = -5;

   private static boolean s_initialized;

   public static int initCrypkey(String filepath, String masterKey, String userKey, int allowFloppy, int networkMaxCheck) {
      s_initialized = true;
      return 0;
   }

   public static void endCrypkey() {
      s_initialized = false;
   }

   public static int getAuthorization2(int useUp) {
      return s_initialized ? ERR_NOT_AUTHORIZED : ERR_NOT_INITIALIZED;
   }

   public static int readyToTryDays(int authBits, short count, short trialVer, short numUsers) {
      return ERR_NO_TRIAL;
   }

   /** @return 1 if the option is allowed, 0 if not, -1 when not authorised. */
   public static int getOption(int numBits, int option) {
      return -1;
   }

   public static int getLevel(int numBits) {
      return 0;
   }

   /** @return 0 perpetual, 1 time-limited, 2 runs-limited, -1 none. */
   public static int getAuthOpt() {
      return -1;
   }

   public static int getNumMultiUsers() {
      return 0;
   }

   public static int getNumUsed() {
      return 0;
   }

   public static int getNumAllowed() {
      return 0;
   }

   /** A code of this machine, from its network cards and the user (no name is looked up). */
   public static String getSiteCode2() {
      int h = 0;
      try {
         for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            h = 31 * h + Arrays.hashCode(ni.getHardwareAddress());
      } catch (SocketException e) {
      }
      return String.format("%08X %04X", h, System.getProperty("user.name", "").hashCode() & 0xffff);
   }

   public static int saveSiteKey(String siteKey) {
      return ERR_BAD_SITE_KEY;
   }

   public static LMReturn killLicense() {
      return LMReturn.createFail(ERR_NO_LICENSE, explainErr(4, ERR_NO_LICENSE));
   }

   public static String explainErr(int context, int code) {
      switch (code) {
         case 0:
            return "No error";
         case ERR_NOT_AUTHORIZED:
            return "This computer holds no licence for the application";
         case ERR_NO_TRIAL:
            return "No ready-to-try trial is left";
         case ERR_BAD_SITE_KEY:
            return "The site key is not valid for this site code";
         case ERR_NO_LICENSE:
            return "There is no licence to remove";
         case ERR_NOT_INITIALIZED:
            return "The licence manager has not been started";
         default:
            return "Licensing error " + code;
      }
   }
}
