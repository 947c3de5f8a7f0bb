/*
 * Mutable, serializable holder of the username; the generator creates it empty and then sets the
 * name.
 */
package com.peldeza.cl.auth.user;

import java.io.Serializable;

public class CMAuthenticatedUserInformation implements AuthenticatedUserInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private String username;

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
