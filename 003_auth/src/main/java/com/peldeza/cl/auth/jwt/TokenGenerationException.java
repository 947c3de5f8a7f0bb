/*
 * Checked exception raised when a token cannot be built, for example when claims are missing or
 * serialization fails; it can wrap the cause.
 */
package com.peldeza.cl.auth.jwt;

public class TokenGenerationException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public TokenGenerationException() {
		super();
	}
	
	public TokenGenerationException(String message) {
		super(message);
	}
	
	public TokenGenerationException(Throwable t) {
		super(t);
	}
	
	public TokenGenerationException(String message, Throwable t) {
		super(message, t);
	}
	
	
}
