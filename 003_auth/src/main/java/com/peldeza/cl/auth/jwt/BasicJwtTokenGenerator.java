/*
 * Holds a signing key, claims and an optional header map, set through chained setters. On each
 * generateToken call it builds a fresh BasicJwtToken from that state, serializes it and logs the
 * payload at debug level, so one generator can produce several tokens.
 */
package com.peldeza.cl.auth.jwt;

import java.security.Key;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.jose4j.jwt.JwtClaims;

public class BasicJwtTokenGenerator implements JwtTokenGenerator {

	private Logger logger = Logger.getLogger(BasicJwtTokenGenerator.class);

	protected Key signingKey;
	protected JwtClaims claims;
	protected Map<String, String> headers;

	@Override
	public String generateToken() throws TokenGenerationException {
		JwtToken token = getJwtToken();

		String generatedToken = token.generate();
		// The payload is only set inside generate(), so logging has to come after it.
		logger.debug(token.getPayloadString());

		return generatedToken;

	}

	protected JwtToken getJwtToken() {
		JwtToken token = new BasicJwtToken();

		// Headers are applied first; a null or empty map adds none. An algorithm header set here
		// is kept, because prepareToken only fills a blank one.
		setHeadersFromMap(headers, token);

		token.setClaims(claims);
		token.setKey(signingKey);

		return token;
	}

	@Override
	public JwtTokenGenerator setClaims(JwtClaims claims) {
		this.claims = claims;

		// Returns this so setters can be chained.
		return this;
	}

	@Override
	public JwtTokenGenerator setSigningKey(Key key) {
		this.signingKey = key;

		return this;
	}

	protected JwtClaims getClaimsFromMap(Map<String, Object> claims) {
		JwtClaims jwtClaims = null;

		if (MapUtils.isNotEmpty(claims)) {
			jwtClaims = new JwtClaims();

			for (String claim : claims.keySet())
				jwtClaims.setClaim(claim, claims.get(claim));
		}

		return jwtClaims;
	}

	protected void setHeadersFromMap(Map<String, String> headers, JwtToken token) {
		if (MapUtils.isNotEmpty(headers)) {
			for (String header : headers.keySet())
				token.setHeader(header, headers.get(header));
		}
	}

}
