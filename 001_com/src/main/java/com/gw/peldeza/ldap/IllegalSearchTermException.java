/*
 * Unchecked error for a search term rejected as an illegal argument.
 */
package com.gw.peldeza.ldap;

public class IllegalSearchTermException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalSearchTermException(String message) {
		super(message);
	}
}
