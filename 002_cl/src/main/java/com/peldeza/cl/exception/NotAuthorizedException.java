/*
 * Unchecked exception holding only a message, declared by LdapValidationService.validateUser.
 */
package com.peldeza.cl.exception;

public class NotAuthorizedException extends RuntimeException{
	private static final long serialVersionUID = -5125770073742410027L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
