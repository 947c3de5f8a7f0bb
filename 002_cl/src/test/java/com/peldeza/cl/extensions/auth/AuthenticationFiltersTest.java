/*
 * Runs the token filter and then the LDAP login filter on the same thread, to check that a refused
 * token leaves no authentication behind after an earlier successful login. The manager is a DAO
 * provider with plain-text passwords. The token service is replaced by one that refuses every
 * token.
 */
package com.peldeza.cl.extensions.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.TokenValidationServiceImpl;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;

/** The two filters on one thread, over a DAO provider as the webapp's security configuration builds them. */
public class AuthenticationFiltersTest {

    private final AuthenticationManager manager = manager();

    /**
     * NoOpPasswordEncoder compares passwords as plain text, so the provider checks the stored
     * password unchanged.
     */
    private static AuthenticationManager manager() {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(new UserDetailsServiceImpl());
        provider.setPasswordEncoder(NoOpPasswordEncoder.getInstance());
        return new ProviderManager(provider);
    }

    /**
     * Every token is refused, so any authentication that exists after a bad token cannot come from
     * the token service.
     */
    private final TokenValidationServiceImpl refusingTokens = new TokenValidationServiceImpl() {
        @Override
        public AuthenticatedUserInfo validateTokenGetAuthUserInfo(String token) throws TokenValidationException {
            throw new TokenValidationException("refused: " + token);
        }
    };

    /**
     * SecurityContextHolder keeps its context per thread by default, so clearing it here stops one
     * test's login from leaking into the next.
     */
    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void testInvalidTokenAfterLdapLoginOnTheSameThread() throws Exception {
        MockHttpServletRequest login = new MockHttpServletRequest();
        login.setParameter("username", "alice");
        login.setParameter("password", "secret");
        // The login request carries form parameters but no token header. The LDAP filter's
        // validator lambda accepts any password and returns the username as given.
        new CMAuthTokenAuthenticationFilter(manager, refusingTokens).doFilter(login, new MockHttpServletResponse(), new MockFilterChain());
        new LdapAuthenticationFilter(manager, (username, password) -> username)
                .doFilter(login, new MockHttpServletResponse(), new MockFilterChain());
        assertEquals("alice", SecurityContextHolder.getContext().getAuthentication().getName());
        // Clearing here mirrors the end of a request, so the next filter call starts on the same
        // thread with an empty context.
        SecurityContextHolder.clearContext();

        MockHttpServletRequest badToken = new MockHttpServletRequest();
        badToken.addHeader("Authorization", "Bearer forged");
        try {
            // A Bearer header carrying a refused token must make doFilter throw an
            // AuthenticationException, and the context must still be empty afterwards.
            new CMAuthTokenAuthenticationFilter(manager, refusingTokens)
                    .doFilter(badToken, new MockHttpServletResponse(), new MockFilterChain());
            fail("an invalid token was authenticated");
        } catch (AuthenticationException expected) {
        }
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }
}
