/*
 * Turns validated JWT claims into an AuthenticatedUserInfo that holds only the username claim.
 */
package com.peldeza.cl.auth.user;

import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.jwt.JwtConstants;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * Builds the authenticated user of a validated token from its claims.
 */
public class CMAuthenticatedUserInfoGenerator {

	public AuthenticatedUserInfo generate(JwtClaims claims) throws TokenValidationException {
		CMAuthenticatedUserInformation userInfo = new CMAuthenticatedUserInformation();
		try {
			// A missing username claim yields a user with a null username rather than an error;
			// only a claim that is not a string fails.
			userInfo.setUsername(claims.getStringClaimValue(JwtConstants.CMTokenAttributes.Username.getKey()));
		} catch (MalformedClaimException e) {
			throw new TokenValidationException("Malformed username claim", e);
		}
		return userInfo;
	}
}
