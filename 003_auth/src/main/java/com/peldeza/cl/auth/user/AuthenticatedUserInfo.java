package com.peldeza.cl.auth.user;

/**
 * The user that a token or a login authenticated.
 */
public interface AuthenticatedUserInfo {

	String getUsername();
}
