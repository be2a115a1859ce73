package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * Constant holder; the exception classes implement it so they can use these names unqualified.
 */
public interface ExceptionMessageConstants {

    /**
     * Standard message for Timeout Exceptions.
     */
    String TIMEOUT_MSG = "Timeout occurred calling VANguard STS";

    /**
     * Standard message for Communication Exceptions.
     */
    String COMM_MSG = "Communication Exception occurred calling VANguard STS";
    
}
