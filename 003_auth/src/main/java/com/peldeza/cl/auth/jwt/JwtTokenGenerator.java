package com.peldeza.cl.auth.jwt;

import java.security.Key;

import org.jose4j.jwt.JwtClaims;

/**
 * Generates a signed JWT from the given claims and signing key.
 */
public interface JwtTokenGenerator {
	
	public String generateToken() throws TokenGenerationException;
	
	// Setters
	public JwtTokenGenerator setSigningKey(Key key);
	/**
	 * Both setters return the generator so that calls can be chained.
	 */
	public JwtTokenGenerator setClaims(JwtClaims claims);
	
}
