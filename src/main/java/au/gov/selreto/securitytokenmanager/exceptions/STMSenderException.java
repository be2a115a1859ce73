package au.gov.selreto.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

/**
 * Fault reported against the sending side of the request.
 */
public final class STMSenderException extends STMFaultException {

    /** The default serialVersionUID. */
    private static final long serialVersionUID = 7910717789558913146L;

    /**
     * Builds a new STMSenderException.
     * @param fault VANguard STS Fault.
     */
    public STMSenderException(final SOAPFault fault) {
        // Adds no state; the type lets callers catch sender-side faults apart from receiver-side
        // ones.
        super(fault);
    }

}
