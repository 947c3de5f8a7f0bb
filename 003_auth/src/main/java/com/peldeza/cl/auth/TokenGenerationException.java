package com.peldeza.cl.auth;

/**
 * Checked exception for failures while building a token. DummyTokenGenerator throws the class of
 * the same name from the jwt package, not this one.
 */
public class TokenGenerationException  extends Exception {

    /**
     * Keep this fixed unless the serialized form of the exception changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with {@code null} as its detail message and cause.
     */
    public TokenGenerationException() {
        super();
    }


    /**
     * Constructs a new exception with the specified detail message.
     * @param msg
     *            the detail message.
     */
    public TokenGenerationException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of (cause==null ? null : cause.toString()) (which
     * typically contains the class and detail message of cause).
     * @param cause the cause (which is saved for later retrieval by the
     *        Throwable.getCause() method). (A null value is
     *        permitted, and indicates that the cause is nonexistent or
     *        unknown.)
     */
    public TokenGenerationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param msg_
     *            the detail message.
     * @param cause
     *            the cause.
     */
    public TokenGenerationException(String msg_, Throwable cause) {
        super(msg_, cause);
    }

}
