/*
 * Checked error for a key that cannot be found, read or parsed.
 */
package com.peldeza.cl.util;

public class KeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyException(String message) {
		super(message);
	}

	public KeyException(String message, Throwable t) {
		super(message, t);
	}
}
