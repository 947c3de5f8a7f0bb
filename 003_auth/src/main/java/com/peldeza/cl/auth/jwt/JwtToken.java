/*
 * Contract for a token that holds claims, a key and headers, looks up single claims, and produces
 * the compact signed string through generate().
 */
package com.peldeza.cl.auth.jwt;

import java.security.Key;

import org.jose4j.jwt.JwtClaims;

public interface JwtToken {
	
	JwtClaims getClaims();
	void setClaims(JwtClaims claims);
	
	Object getClaim(String name);
	boolean hasClaim(String name);

	Key getKey();
	void setKey(Key key);
	
	String getHeader(String name);
	void setHeader(String  name, String value);
	
	String getPayloadString();
	
	String getSignatureString();
	
	String generate() throws TokenGenerationException;
	
}
