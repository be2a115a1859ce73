package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * Indicates a Timeout Error has occurred calling the STS.
 */
public final class STMTimeoutException extends STMException
    implements ExceptionMessageConstants {

    /** Default serialVersionUID. */
    private static final long serialVersionUID = -6275096488625033251L;

    /**
     * Builds a Timeout Exception with the default message and the given cause.
     * 
     * @param cause the root cause.
     */
    public STMTimeoutException(final Throwable cause) {
        // getMessage always returns TIMEOUT_MSG; the underlying error's message is reached only
        // through getCause.
        super(TIMEOUT_MSG, cause);
    }

}
