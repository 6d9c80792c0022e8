package melvotra.license;

import melvotra.Intl;
import melvotra.license2.crypkey.CrypKeyAPI;
import melvotra.license2.crypkey.CrypKeyLM;

/** The licence manager of the older licence dialogs, over the CrypKey API. */
public class LicenseManager {
   private static final int NUM_OPTION_BITS = 25;
   public static final int[] OPTS = { 1, 2, 3 };
   public static final String[] OPT_NAMES = { Intl.intl("Option 1"), Intl.intl("Option 2"), Intl.intl("Option 3") };

   private final CrypKeyLM d_lm;
   private final int d_initErr;

   public LicenseManager(String filepath, String masterKey, String userKey) {
      d_lm = new CrypKeyLM(filepath, masterKey, userKey, null, 0);
      d_initErr = CrypKeyAPI.initCrypkey(filepath, masterKey, userKey, 0, 60 * 9);
   }

   public int getAuthorization(int useUp) {
      return d_initErr != 0 ? d_initErr : CrypKeyAPI.getAuthorization2(useUp);
   }

   public int readyToTryDays(int authBits, short count, short trialVer, short numUsers) {
      return CrypKeyAPI.readyToTryDays(authBits, count, trialVer, numUsers);
   }

   /** The licence's version, held above its two level bits. */
   public int getVersion() {
      return CrypKeyAPI.getLevel(NUM_OPTION_BITS) >> 2;
   }

   /** 0 commercial, 1 educational, 2 research, 3 site. */
   public int getLevel() {
      return CrypKeyAPI.getLevel(NUM_OPTION_BITS) & 3;
   }

   /** @return 1 if the option is allowed, 0 if not, -1 when not authorised. */
   public int getOption(int option) {
      return CrypKeyAPI.getOption(NUM_OPTION_BITS, option);
   }

   public String getLicenseDesc() {
      return d_lm.getLicenseDesc();
   }

   public String explainErr(int context, int err) {
      return CrypKeyAPI.explainErr(context, err);
   }

   public String getSiteCode() {
      return CrypKeyAPI.getSiteCode2();
   }

   public int saveSiteKey(String siteKey) {
      return CrypKeyAPI.saveSiteKey(siteKey);
   }

   public LMReturn killLicense() {
      melvotra.license2.crypkey.LMReturn ret = CrypKeyAPI.killLicense();
      return ret.success() ? LMReturn.createSuccess(ret.getError(), ret.getMessage())
            : LMReturn.createFail(ret.getError(), ret.getMessage());
   }
}
