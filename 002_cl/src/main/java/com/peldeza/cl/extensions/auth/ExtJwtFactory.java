/*
 * Builds jose4j consumers: one that only parses a token, and one that verifies it with a given key
 * and applies the claim rules.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.jwt.JwtFactory;

import java.security.Key;

import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.springframework.context.ApplicationContext;

public class ExtJwtFactory {
	
	public static class ExtConsumers {
		public static JwtConsumer getNoValidationConsumer() {
			// Signature checks and all claim validators are turned off, so this consumer only
			// decodes the token.
			return new JwtConsumerBuilder()
	                .setSkipAllValidators()
	                .setDisableRequireSignature()
	                .setSkipSignatureVerification()
	                .build();
		}
		
		public static JwtConsumer getDefaultConsumer(Key verificationKey, ApplicationContext appConext) {
			// Requires exp, iat, sub and jti, verifies against verificationKey, limits the allowed
			// algorithms and runs the org code check; a new consumer is built on every call.
			return new JwtConsumerBuilder()
	                .setRequireExpirationTime()
	                .setRequireIssuedAt()
	                .setRequireSubject()
	                .setRequireJwtId()
		            .setVerificationKey(verificationKey)
		            .registerValidator(new ExtCMJwtClaimsValidator(appConext))
		            .setJwsAlgorithmConstraints(JwtFactory.DEFAULT_ALGORITHM_CONSTRAINTS)
		            .build();
		}
	}

}
