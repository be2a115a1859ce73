package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * Indicates a Communication Error has occurred calling the STS.
 */
public final class STMCommunicationException extends STMException
    implements ExceptionMessageConstants {
    
    /** Default serialVersionUID. */
    private static final long serialVersionUID = 6647193874312829429L;

    /**
     * Builds a Communication Exception with the default message and the given cause.
     * 
     * @param cause the root cause.
     */
    public STMCommunicationException(final Throwable cause) {
        // getMessage always returns COMM_MSG; the underlying error's own message is reached only
        // through getCause.
        super(COMM_MSG, cause);
    }   
}
