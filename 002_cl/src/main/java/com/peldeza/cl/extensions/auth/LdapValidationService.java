/*
 * Contract for turning a username and password into a resolved username.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.exception.NotAuthorizedException;

public interface LdapValidationService {
	public String validateUser(String username, String password) throws NotAuthorizedException;
}
