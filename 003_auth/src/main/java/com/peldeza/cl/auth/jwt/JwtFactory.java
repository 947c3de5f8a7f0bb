package com.peldeza.cl.auth.jwt;

import java.security.Key;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class JwtFactory {


	// Only RS256 signatures are accepted
	public static final AlgorithmConstraints DEFAULT_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints (
			AlgorithmConstraints.ConstraintType.WHITELIST, AlgorithmIdentifiers.RSA_USING_SHA256);

	private JwtFactory() {
	}

	public static class Generators {

		/**
		 * No headers are set, so BasicJwtToken defaults to RS256 and the key must be an RSA
		 * private key.
		 */
		public static JwtTokenGenerator getDefaultGenerator(JwtClaims claims, Key signingKey) {
			return new BasicJwtTokenGenerator()
					.setSigningKey(signingKey)
					.setClaims(claims);
		}

	}

	public static class Consumers {
		
		/**
		 * Parses without checking the signature, the times or the claims. The claims it returns
		 * carry no proof of who issued them.
		 */
		public static JwtConsumer getNoValidationConsumer() {
			return new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature().setSkipSignatureVerification().build();
		}
		
		public static JwtConsumer getDefaultConsumer(Key verificationKey) {
			// Requires exp, iat, sub and jti, a valid RS256 signature, plus a username and a
			// matching org code.
			return new JwtConsumerBuilder()
					.setRequireExpirationTime() // Token needs to have expiration time
					.setRequireIssuedAt() // Token needs to have issuedAt time
					.setRequireSubject()  // Token needs to have subject
					.setRequireJwtId()
					.setVerificationKey(verificationKey)            // verify the signature with the key
					.registerValidator(new CMJwtClaimsValidator()) // Custom claims validator
					.setJwsAlgorithmConstraints(DEFAULT_ALGORITHM_CONSTRAINTS)  // only allow the expected signature algorithm(s) in the given context
					.build();
		}
		
	}
	
}
