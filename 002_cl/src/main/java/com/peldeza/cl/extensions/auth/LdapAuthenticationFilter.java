/*
 * Authenticates a request from its username and password parameters when it carries no token.
 * LdapValidationService resolves the credentials, and the resolved name becomes a
 * CMAuthenticatedUserInformation. That object is stored in a per-thread slot and used as the
 * principal for the authentication manager, whose result is set on the security context.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.CMTokenExtractor;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.auth.user.CMAuthenticatedUserInformation;
import com.peldeza.cl.util.ThreadLocalHandler;
import com.peldeza.cl.util.ThreadLocalWrapper;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class LdapAuthenticationFilter extends BasicAuthenticationFilter {
	
    /**
     * Registered under CMAuthTokenAuthenticationFilter.class rather than this class, so the token
     * filter's clear also empties it and UserDetailsServiceImpl reads it under that class.
     */
    private static final ThreadLocalWrapper<AuthenticatedUserInfo> cmLdapUserInfoThreadLocal = 
    		ThreadLocalHandler.register(CMAuthTokenAuthenticationFilter.class, AuthConstants.CM_LDAP_USER_INFO_THREADLOCAL, true);
	
    private LdapValidationService ldapValidationService;
    
    public LdapAuthenticationFilter(AuthenticationManager authenticationManager, LdapValidationService ldapValidationService) {
    	super(authenticationManager);
    	this.ldapValidationService = ldapValidationService;
    }

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Only the LDAP slot is cleared here; the token user slot is left as it is.
		cmLdapUserInfoThreadLocal.clear();
		
		String token = CMTokenExtractor.extract(request);
		// Any token in the request makes this filter a pass-through.
		if (StringUtils.isBlank(token)) {
			CMAuthenticatedUserInformation information = null;

			String resolvedUsername = null;
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			if (StringUtils.isNotBlank(username)) {
				// Nothing is caught here, so a NotAuthorizedException leaves the filter and the
				// chain is not continued.
				resolvedUsername = ldapValidationService.validateUser(username, password);
				// With a single argument, isNoneEmpty means not null and not empty, so a
				// whitespace-only name still passes; otherwise information stays null, and that
				// null is stored and passed on.
				if (StringUtils.isNoneEmpty(resolvedUsername)) {
					information = new CMAuthenticatedUserInformation();
					information.setUsername(resolvedUsername);
				}
				cmLdapUserInfoThreadLocal.set(information);
				Authentication authentication = getAuthenticationManager().authenticate(new UsernamePasswordAuthenticationToken(information, "", new ArrayList<>()));
				SecurityContextHolder.getContext().setAuthentication(authentication);
			}
		}
		// The chain continues when a token was present, when no username was given, and after
		// authentication.
		chain.doFilter(request, response);		
	}
}
