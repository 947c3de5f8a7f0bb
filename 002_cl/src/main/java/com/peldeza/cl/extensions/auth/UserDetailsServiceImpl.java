/*
 * Resolves the user for Spring Security from the per-thread slots the two filters fill rather than
 * from the username argument. The token user is preferred, and the LDAP user is used only when no
 * token user is set. Whichever is found is wrapped in User with no authorities.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.util.ThreadLocalHandler;

import java.util.ArrayList;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// get CM authenticated user info
		AuthenticatedUserInfo userInfo = ThreadLocalHandler.get(CMAuthTokenAuthenticationFilter.class, AuthConstants.CM_AUTH_USER_INFO_THREADLOCAL, AuthenticatedUserInfo.class);
		if(userInfo != null) {
			return new User(userInfo, new ArrayList<>());
		} else {
			// The LDAP slot is read under CMAuthTokenAuthenticationFilter.class because
			// LdapAuthenticationFilter registers it there.
			userInfo = ThreadLocalHandler.get(CMAuthTokenAuthenticationFilter.class, AuthConstants.CM_LDAP_USER_INFO_THREADLOCAL, AuthenticatedUserInfo.class);
			if (userInfo != null) {
				return new User(userInfo, new ArrayList<>());
			}
		}
			
        // username is used only in this message and plays no part in the lookup.
        throw new UsernameNotFoundException("No authenticated user for: " + username);
	}
}
