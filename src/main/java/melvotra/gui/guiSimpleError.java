/*
 * Holds a fixed error message given at construction and returns it unchanged.
 */
package melvotra.gui;

public class guiSimpleError implements guiError {
	private final String d_message;
	
	public guiSimpleError(String message) {
		d_message = message;
	}

	@Override
	public String getMessage() {
		return d_message;
	}
}
