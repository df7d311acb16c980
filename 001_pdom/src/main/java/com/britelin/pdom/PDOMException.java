package com.britelin.pdom;

import org.w3c.dom.DOMException;

/**
 * A DOMException raised by the PDOM implementation, e.g. for a PDOM that has been
 * opened read-only or closed.
 */
public class PDOMException extends DOMException {

    public PDOMException(short code, String message) {
        super(code, message);
    }

    /**
     * The exception carries only its code, with no message text.
     */
    public PDOMException(short code) {
        super(code, null);
    }
}
