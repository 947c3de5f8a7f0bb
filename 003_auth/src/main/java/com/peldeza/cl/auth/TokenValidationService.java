package com.peldeza.cl.auth;

import com.peldeza.cl.auth.user.AuthenticatedUserInfo;

import org.jose4j.jwt.consumer.JwtContext;

/**
 * Contract for turning a raw JWT string into verified claims or user info. A token that fails the
 * checks is reported as TokenValidationException.
 */
public interface TokenValidationService {

    /**
     * Checks the input string for a valid signed JWT token and returns an object (JwtContext) containing the JWT token details
     * @param jwtCookieStr the JWT token string
     * @return an object (JwtContext) containing the JWT token details
     * @throws TokenValidationException
     */
    public JwtContext validateToken(String jwtCookieStr) throws TokenValidationException;

    /**
     * Checks the input string for a valid signed JWT token and returns an object (AuthenticatedUserInfo) containing the authenticated JWT token details
     * @param jwtCookieStr the JWT token string
     */
    public AuthenticatedUserInfo validateTokenGetAuthUserInfo(String jwtCookieStr) throws TokenValidationException;
}
