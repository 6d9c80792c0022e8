package melvotra.license2.crypkey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.license2.LicenseManager;
import melvotra.license2.NetworkWaitDlg;

public class CrypKeyLM implements LicenseManager {

	private final String d_filepath;
	private final String d_masterKey;
	private final String d_userKey;
	private final ReadyToTryConfig d_rttc;
	private String d_currError;

	private final int d_requiredLevel;

	private boolean d_firstAuth = true;

	/**
	 * The same bit count is passed to getOption and getLevel, so both read the license with one
	 * layout.
	 */
	private static final int NUM_OPTION_BITS = 25;
	/**
	 * 60 * 9 gives 540 for the network check time.
	 */
	private static final int NETWORK_MAX_CHECKTIME = 60 * 9;
	private static final boolean ALLOW_FLOPPY = false;

	private static final String APP_NOT_AUTHORIZED = Intl
			.intl("Application not authorized. Please obtain a Site Key.");
	private static final String OPTION_NOT_ALLOWED = Intl
			.intl("The requested operation is not authorized. It can be enabled by obtaining a new Site Key.");
	private static final String LEVEL_TOO_LOW = Intl
			.intl("The current license will not work with this version. Please obtain a new Site Key.");

	public CrypKeyLM(String filepath, String masterKey, String userKey,
			ReadyToTryConfig rttc, int reqLevel) {
		d_filepath = filepath;
		d_masterKey = masterKey;
		d_userKey = userKey;
		d_rttc = rttc;
		d_requiredLevel = reqLevel;
	}

	/**
	 * This always calls the days-based trial, whatever type the config holds. Count and trial
	 * version are narrowed to short, so values above 32767 wrap.
	 */
	private int readyToTry(ReadyToTryConfig rttc) {
		return CrypKeyAPI
				.readyToTryDays(rttc.getAuthBits(), (short) rttc.getCount(),
						(short) rttc.getTrialVer(), (short) 1);
	}

	/**
	 * Calls CrypKeyAPI.initCrypkey() and requests authorization, waiting for
	 * a network license if necessary.
	 * 
	 * @return true if authorized, false if initialization or authorization
	 *         has failed.
	 */
	@Override
	public final boolean startLicenseManager() {
		final int allowFloppy = (ALLOW_FLOPPY ? 1 : 0);

		int initRet = CrypKeyAPI.initCrypkey(d_filepath, d_masterKey,
				d_userKey, allowFloppy, NETWORK_MAX_CHECKTIME);

		if (initRet != 0) {
			d_currError = CrypKeyAPI.explainErr(8, initRet);
			return false;
		}

		int authRet = CrypKeyAPI
				.getAuthorization2(1);
		// A positive result triggers the network wait dialog. Authorization is then queried again
		// with argument 0.
		if (authRet > 0) {
			NetworkWaitDlg dlg = new NetworkWaitDlg(null, this);
			dlg.doModal();
			authRet = CrypKeyAPI
					.getAuthorization2(0);
		}
		// isAuthorized runs here while d_firstAuth is still true, so it can fall back to the trial
		// configuration.
		if (authRet != 0 && !isAuthorized()) {
			return false;
		}

		d_firstAuth = false;

		return true;
	}

	/**
	 * Makes any final requests to the license manager, for example to return a
	 * floating network license so others can use it. Does any necessary
	 * clean-up such that the license manager won't be used again.
	 */
	@Override
	public final void endLicenseManager() {
		CrypKeyAPI.endCrypkey();
	}

	@Override
	public final boolean isAuthorized() {
		int err = CrypKeyAPI
				.getAuthorization2(0);

		// The trial fallback is tried only before the first successful authorization. Later
		// failures skip it.
		if (err != 0 && d_firstAuth) {
			// try ready to try options
			int trialErr = readyToTry(d_rttc);
			if (trialErr != 0) {
				// This prints the authorization error code to standard output.
				System.out.println(err);
				d_currError = CrypKeyAPI.explainErr(1, err) + " ("
						+ CrypKeyAPI.explainErr(9, trialErr) + ")";

				return false;
			}
		}


		// The flag must be cleared before the level check, because isLevelAllowed always returns
		// false while d_firstAuth is true.
		if (d_firstAuth) {
			d_firstAuth = false;
			CrypKeyAPI.getAuthorization2(1);
		}

		// if we've survived this far, make sure the level is allowed
		return isLevelAllowed();
	}

	/**
	 * 
	 * @param option
	 *            the option to check
	 * @return true if the option is enabled in the current license
	 */
	@Override
	public final boolean isOptionAllowed(int option) {
		if (!isAuthorized())
			return false;

		// 0 means the option is off and -1 means no authorization. Any other value counts as
		// allowed.
		int opt = CrypKeyAPI.getOption(NUM_OPTION_BITS, option);

		if (opt == 0) {
			d_currError = OPTION_NOT_ALLOWED;
			return false;
		} else if (opt == -1) {
			d_currError = APP_NOT_AUTHORIZED;
			return false;
		}

		return true;
	}

	/**
	 * Lookup the current level for the license and checks against the
	 * application-specific minimum value.
	 * 
	 * @return true if the current license level is at least the
	 *         application-specific required version, else false.
	 */
	public final boolean isLevelAllowed() {
		return isLevelAllowed(d_requiredLevel);
	}

	/**
	 * @param level
	 *            the minimum acceptable level
	 * @return true if the current license level is at least as high as the
	 *         specified level, else false.
	 */
	@Override
	public final boolean isLevelAllowed(int level) {
		// the level can't be checked before the first authorization
		if (d_firstAuth)
			return false;

		int licenseLevel = CrypKeyAPI.getLevel(NUM_OPTION_BITS);

		// A license level equal to the required level passes.
		if (level > licenseLevel) {
			d_currError = LEVEL_TOO_LOW;
			return false;
		}

		return true;
	}

	@Override
	public String getError() {
		return d_currError;
	}

	@Override
	public final boolean register() {
		RegisterDlg dlg = new RegisterDlg(Application.getApp().getMainFrame(),
				this);

		int res = dlg.doModal();

		return (res == 1);
	}

	@Override
	public final boolean kill() {
		KillLicenseDlg dlg = new KillLicenseDlg(Application.getApp()
				.getMainFrame(), this);
		dlg.doModal();
		return dlg.isKilled();
	}

	@Override
	public String getLicenseDesc() {
		int authOpt = CrypKeyAPI.getAuthOpt();
		int level = CrypKeyAPI.getLevel(NUM_OPTION_BITS);
		int numUsers = CrypKeyAPI.getNumMultiUsers();

		String desc = Intl.intl("Current License") + ": ";

		// A positive user count marks a floating license. Zero or less marks a node-locked one.
		if (numUsers > 0) {
			desc += Intl.intl("Floating,") + " ";
		} else {
			desc += Intl.intl("Node-Locked,") + " ";
		}

		// Authorization option 0 is perpetual, 1 is day-limited and 2 is run-limited. Any other
		// value shows "None".
		if (authOpt == 0) {
			desc += Intl.intl("Perpetual");
		} else if (authOpt == 1) {
			desc += Intl.intl("Time-Limited\nDays used")
					+ ": " + CrypKeyAPI.getNumUsed() + "\n"
					+ Intl.intl("Days licensed") + ": "
					+ CrypKeyAPI.getNumAllowed();
		} else if (authOpt == 2) {
			desc += Intl.intl("Runs-limited\nRuns used")
					+ ": " + CrypKeyAPI.getNumUsed() + "\n"
					+ Intl.intl("Runs licensed") + ": "
					+ CrypKeyAPI.getNumAllowed();
		} else {
			desc += Intl.intl("None");
		}
		
		if (numUsers > 0) {
			desc += "\n" +Intl.intl("Max Users")+": "+numUsers;
		}

		// Nov 5, 2005
		Calendar cal = Calendar.getInstance();
		cal.set(2005, 10, 5);

		// Each license level moves the support end one month past the fixed base date. Level 12
		// lands one year later.
		cal.add(Calendar.MONTH, level);
		// The short-date instance is cast to SimpleDateFormat. Its pattern is then replaced to
		// give the full month name and year.
		SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
		df.applyPattern("MMMM yyyy");
		desc += "\n"+Intl.intl("Support Ends")+": "+df.format(cal.getTime());

		return desc;
	}

	/**
	 * Trial settings. The type is DAYS (0) or RUNS (1).
	 */
	public static class ReadyToTryConfig {

		private final int d_type;
		private final int d_count;
		private final int d_auth;
		private final int d_trialVer;

		public static final int DAYS = 0;
		public static final int RUNS = 1;

		public ReadyToTryConfig(int type, int count, int trialVer, int authBits) {
			d_type = type;
			d_count = count;
			d_auth = authBits;
			d_trialVer = trialVer;
		}

		public boolean isDaysLimited() {
			return d_type == DAYS;
		}

		public boolean isRunsLimited() {
			return d_type == RUNS;
		}

		public int getCount() {
			return d_count;
		}

		public int getTrialVer() {
			return d_trialVer;
		}

		public int getAuthBits() {
			return d_auth;
		}

	}

}
