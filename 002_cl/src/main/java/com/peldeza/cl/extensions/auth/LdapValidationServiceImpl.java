/*
 * Passes credential checks unchanged to the injected UserValidator and returns the username it
 * resolves.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.exception.NotAuthorizedException;
import com.peldeza.cl.user.UserValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LdapValidationServiceImpl implements LdapValidationService {

	@Autowired
	UserValidator userValidator;

	/**
	 * Validate user and password through user validator
	 */
	@Override
	public String validateUser(String username, String password) throws NotAuthorizedException {
		// Nothing is caught, so any exception from the validator reaches the caller.
		return userValidator.validateUser(username, password);
	}
}
