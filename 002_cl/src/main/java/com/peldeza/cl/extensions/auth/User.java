/*
 * Spring Security user built from an AuthenticatedUserInfo, with the original object kept
 * reachable through getUserInfo.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.user.AuthenticatedUserInfo;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * This is wrapper class of AuthenticatedUserInfo to local namespace.
 */
public class User extends org.springframework.security.core.userdetails.User {
	private static final long serialVersionUID = 1L;
	protected AuthenticatedUserInfo userInfo;

	public User(AuthenticatedUserInfo userInfo, Collection<? extends GrantedAuthority> authorities) {
		// The username comes from userInfo and the password is empty, so userInfo must not be
		// null.
		super(userInfo.getUsername(), "", authorities);
		this.userInfo = userInfo;
	}
	
	public AuthenticatedUserInfo getUserInfo() {
		return userInfo;
	}
}
