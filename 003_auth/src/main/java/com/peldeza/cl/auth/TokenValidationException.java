/*
 * Checked error for a token that fails validation, with constructors for a message, a cause, both
 * or neither.
 */
package com.peldeza.cl.auth;

public class TokenValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenValidationException() {
        super();
    }

    public TokenValidationException(String msg) {
        super(msg);
    }

    public TokenValidationException(Throwable cause) {
        super(cause);
    }

    public TokenValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
