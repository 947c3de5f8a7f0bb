/*
 * Builds and serializes a signed JWT on top of jose4j's JsonWebSignature. Callers set claims and a
 * key, then generate() runs prepareToken to fill the defaults (algorithm and issued-at), writes
 * the claims JSON as a UTF-8 payload and returns the compact serialization. A second, optional
 * claim set is used only as a fallback for lookups and is not written into the payload here.
 */
package com.peldeza.cl.auth.jwt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class BasicJwtToken extends JsonWebSignature implements JwtToken {

	public static final String ENCRYPTED_CLAIMS_NAME = "enc";
	public static final String DEFAULT_CONTENT_TYPE = "jwt";
	public static final Charset DEFAULT_CONTENT_ENCODING = StandardCharsets.UTF_8;
	public static final String DEFAULT_ALGORITHM = AlgorithmIdentifiers.RSA_USING_SHA256;
	protected JwtClaims claims;
	/**
	 * Optional secondary claims, read only by getClaim and hasClaim; may stay null.
	 */
	protected JwtClaims encryptedClaims;

	@Override
	public JwtClaims getClaims() {
		return claims;
	}

	@Override
	public void setClaims(JwtClaims claims) {
		this.claims = claims;
	}

	public void setEncryptedClaims(JwtClaims encryptedClaims) {
		this.encryptedClaims = encryptedClaims;
	}

	@Override
	public String getPayloadString() {
		// Returns the payload without checking the signature; after generate() this is the claims
		// JSON.
		return getUnverifiedPayload();
	}

	@Override
	public String getSignatureString() {
		return getEncodedSignature();
	}

	@Override
	public Object getClaim(String name) {
		// Primary claims win when a name is in both sets; a name that is absent from the primary
		// set, or null there, falls through to the secondary set.
		Object value = claims.getClaimValue(name);
		if (value == null && encryptedClaims != null)
			value = encryptedClaims.getClaimValue(name);
		return value;
	}

	@Override
	public boolean hasClaim(String name) {
		return claims.hasClaim(name) || (encryptedClaims != null && encryptedClaims.hasClaim(name));
	}

	@Override
	public String generate() throws TokenGenerationException {
		// Claims are required because prepareToken reads and modifies them; without them the
		// exception is thrown before any serialization.
		if (null != claims) {

			prepareToken();

			String token = null;
			try {
				token = this.getCompactSerialization();
			} catch (JoseException e) {
				throw new TokenGenerationException("Failed to get compact token", e);
			}

			return token;
		} else {
			throw new TokenGenerationException("Token must have claims");
		}
	}

	protected void prepareToken() {

		// Fall back to the default algorithm when none has been set
		if (StringUtils.isBlank(getAlgorithmHeaderValue()))
			setAlgorithmHeaderValue(DEFAULT_ALGORITHM);

		// An existing iat claim is kept; only a missing one is set to the current time, which
		// changes the claims object held by this token.
		if (claims.getClaimValue(JwtConstants.Attributes.IssuedAt.getKey()) == null)
			claims.setIssuedAtToNow();

		// Set the payload encoding explicitly before setting the payload
		setPayloadCharEncoding(DEFAULT_CONTENT_ENCODING.name());
		// The payload is the claims JSON after the iat default above, so that step must come
		// first.
		setPayload(claims.toJson());

	}
}
