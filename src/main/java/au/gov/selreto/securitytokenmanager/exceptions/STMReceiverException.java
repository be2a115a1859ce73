package au.gov.selreto.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

/**
 * Fault reported by the receiving side of the request.
 */
public final class STMReceiverException extends STMFaultException {

    /** The default serialVersionUID. */
    private static final long serialVersionUID = -923139092956255787L;

    /**
     * Builds a new STMReceiverException.
     * @param fault the VANguard STS Fault.
     */
    public STMReceiverException(final SOAPFault fault) {
        // Adds no state; the type lets callers catch receiver-side faults apart from sender-side
        // ones.
        super(fault);
    }

}
