package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * Generic STM Exception.
 *
 */
public class STMException extends Exception {

    /** The default serialVersionUID. */
    private static final long serialVersionUID = 5980913036371063863L;

    /**
     * Builds a new STMException.
     */
    public STMException() {
        // No message and no cause, so getMessage returns null.
        super();
    }

    /**
     * Builds a new STMException with details message.
     * @param message Details message which describes the error condition.
     */
    public STMException(final String message) {
        super(message);
    }

    /**
     * Builds a new STMException with a root cause.
     * @param cause Root cause of the error condition.
     */
    public STMException(final Throwable cause) {
        // Throwable sets the message to cause.toString() when the cause is non-null, or null
        // otherwise.
        super(cause);
    }

    /**
     * Builds a new STMException with a details message and a root cause.
     * @param message the details message.
     * @param cause the root cause.
     */
    public STMException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
