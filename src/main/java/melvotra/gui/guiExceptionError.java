package melvotra.gui;

/**
 * Error code from an exception.
 */
public class guiExceptionError implements guiError {
    
    // Exception the error is based on.
    private final Throwable d_err;

    /**
     * Create error from exception.
     * @param err Exception that error is based on.
     */
    public guiExceptionError(final Throwable err) {
        // A null err makes getMessage throw.
        d_err = err;
    }

    /**
     * Get error message.
     * @return String that describes the error.
     */
    @Override
    public String getMessage() {
        // May be null when the throwable has no message.
        return d_err.getMessage(); 
    }
}
