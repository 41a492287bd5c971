/*
 * Unchecked exception whose only content is the message passed to RuntimeException.
 */
package com.lantano.adsmobusi;

public class LantanoRuntimeException extends RuntimeException {

    protected static final long serialVersionUID = 1L;

    public LantanoRuntimeException (String details) {
        super(details);
    }

}
