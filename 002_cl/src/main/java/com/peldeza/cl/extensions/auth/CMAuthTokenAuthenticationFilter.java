/*
 * Authenticates a request from the token it carries. The token is validated into an
 * AuthenticatedUserInfo, which is stored in a per-thread slot and then used as the principal of a
 * UsernamePasswordAuthenticationToken; the authentication manager turns that into the
 * Authentication set on the security context. Requests without a token pass through with nothing
 * set. The slot is keyed under this class with a name from AuthConstants, and
 * UserDetailsServiceImpl uses that key to find the user on the same thread.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.CMTokenExtractor;
import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.TokenValidationService;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.util.ThreadLocalHandler;
import com.peldeza.cl.util.ThreadLocalWrapper;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class CMAuthTokenAuthenticationFilter extends BasicAuthenticationFilter {
	private static final Logger logger = Logger.getLogger(CMAuthTokenAuthenticationFilter.class);
	
    /**
     * Handle for the token user slot; LdapAuthenticationFilter registers its own slot under this
     * same class.
     */
    private static final ThreadLocalWrapper<AuthenticatedUserInfo> cmAuthUserInfoThreadLocal = 
    		ThreadLocalHandler.register(CMAuthTokenAuthenticationFilter.class, AuthConstants.CM_AUTH_USER_INFO_THREADLOCAL, true);
	
    private TokenValidationService tokenValidationService;
    
    public CMAuthTokenAuthenticationFilter(AuthenticationManager authenticationManager, TokenValidationService tokenValidationService) {
    	super(authenticationManager);
    	this.tokenValidationService = tokenValidationService;
    }

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// clears the token user and the LDAP user that an earlier request left on this thread
		ThreadLocalHandler.clear(CMAuthTokenAuthenticationFilter.class);
		
		String token = CMTokenExtractor.extract(request);
		if (StringUtils.isNotBlank(token)) {
			AuthenticatedUserInfo userInfo = null;
			try {
				userInfo = tokenValidationService.validateTokenGetAuthUserInfo(token);
			} catch (TokenValidationException e) {
				// A failed validation is only logged, so userInfo stays null and the steps below
				// still run with that null.
				logger.error("Faild to validate token", e);
			}
			// The user is stored before authenticate is called, so code the manager reaches on
			// this thread, such as UserDetailsServiceImpl, can read it.
			cmAuthUserInfoThreadLocal.set(userInfo);
			Authentication authentication = getAuthenticationManager().authenticate(new UsernamePasswordAuthenticationToken(userInfo, "", new ArrayList<>()));
			SecurityContextHolder.getContext().setAuthentication(authentication);
		}
		// The chain continues whether the token was absent, valid or rejected.
		chain.doFilter(request, response);		
	}
}
