/*
 * Unchecked error raised when configuration cannot be loaded, optionally wrapping the underlying
 * cause.
 */
package com.peldeza.cl.exception;

public class ConfigurationLoadingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationLoadingException(String message) {
		super(message);
	}

	public ConfigurationLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
