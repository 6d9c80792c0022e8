/*
 * Immutable result of a license operation holding a success flag, an integer code and a message;
 * the constructor is private, so the flag is set only by the two factory methods.
 */
package melvotra.license2.crypkey;

public class LMReturn {

	private final boolean d_success;
	private final int d_err;
	private final String d_msg;

	public static LMReturn createSuccess(int retCode, String msg) {
		return new LMReturn(true, retCode, msg);
	}

	public static LMReturn createFail(int errCode, String errorMsg) {
		return new LMReturn(false, errCode, errorMsg);
	}

	private LMReturn(boolean success, int err, String msg) {
		d_success = success;
		d_err = err;
		d_msg = msg;
	}

	public int getError() {
		return d_err;
	}

	public String getMessage() {
		return d_msg;
	}

	public boolean success() {
		return d_success;
	}

}
