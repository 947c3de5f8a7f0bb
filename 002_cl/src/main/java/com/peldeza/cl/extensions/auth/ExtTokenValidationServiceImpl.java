/*
 * Validates a token by trying each available public key in turn with the default consumer and
 * returning the first successful result. getPublicKeys supplies the main key, plus a test key when
 * debugMode is on.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.TokenValidationServiceImpl;
import com.peldeza.cl.service.configuration.ConfigurationManager;
import com.peldeza.cl.util.KeyException;
import com.peldeza.cl.util.KeyUtil;
import com.peldeza.cl.util.TestKeyUtil;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("ExtTokenValidationService")
public class ExtTokenValidationServiceImpl extends TokenValidationServiceImpl {
	private static final Logger logger = Logger.getLogger(ExtTokenValidationServiceImpl.class);

	@Autowired
	ConfigurationManager configurationManager;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	@Override
	public JwtContext validateToken(String token) throws TokenValidationException {
		Iterator<PublicKey> keysIterator = getPublicKeys().iterator();
		while (keysIterator.hasNext()) {
			try {
				JwtConsumer consumer = ExtJwtFactory.ExtConsumers.getDefaultConsumer(keysIterator.next(), applicationContext);
				return consumer.process(token);
			} catch (InvalidJwtException e) {
				// Only the last key's failure is thrown; earlier failures are logged. With two
				// keys where the first rejects and the second accepts, one error is logged and the
				// second key's context is returned.
				if (keysIterator.hasNext()) {
					logger.error("Failed to validate token. Trying next key...");
				} else {
					throw new TokenValidationException("Failed to validate token", e);
				}
			}
		}
		// Reached only when the key list is empty, for example when every key failed to load.
		throw new TokenValidationException("Failed to validate token: no public keys available");
	}

	protected List<PublicKey> getPublicKeys() {
		List<PublicKey> keys = new ArrayList<>();
		try {
			// A key that fails to load is logged and left out, so the list holds zero, one or two
			// keys.
			keys.add(KeyUtil.getPublicKey());
		} catch (KeyException e) {
			logger.error("Failed to get key: " + e.getMessage(), e);
		}
		
		// debugMode must be a non-null Boolean; a null would throw when unboxed.
		if ((Boolean)configurationManager.getGeneralConfguration("debugMode")) {
			try {
				keys.add(TestKeyUtil.getPublicKey());
			} catch (KeyException e) {
				logger.error("Failed to get test key: " + e.getMessage(), e);
			}
		}
		
		return keys;
	}
}
