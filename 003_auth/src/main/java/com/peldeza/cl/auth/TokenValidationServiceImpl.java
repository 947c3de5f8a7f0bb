package com.peldeza.cl.auth;

import com.peldeza.cl.auth.jwt.JwtFactory;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.auth.user.CMAuthenticatedUserInfoGenerator;
import com.peldeza.cl.setting.GeneralSettingManager;
import com.peldeza.cl.util.KeyException;
import com.peldeza.cl.util.KeyUtil;
import com.peldeza.cl.util.TestKeyUtil;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtContext;
import org.springframework.stereotype.Service;

@Service
public class TokenValidationServiceImpl implements TokenValidationService {
	private static final Logger logger = Logger.getLogger(TokenValidationServiceImpl.class);
	
	/**
	 * Checks the input string for a valid signed JWT token and returns an object (JwtContext) containing the JWT token details and the verified JWT Claims
	 * @param token the JWT token string
	 * @return an object (JwtContext) containing the JWT token details
	 * @throws TokenValidationException
	 */
	@Override
	public JwtContext validateToken(String token) throws TokenValidationException {
		// Tries each key in list order and returns on the first one that verifies. In debug mode,
		// a token signed with either the production or the test key passes.
		Iterator<PublicKey> iterator = getPublicKeys().iterator();
		while (iterator.hasNext()) {
			try {
				return JwtFactory.Consumers.getDefaultConsumer(iterator.next()).process(token);
			} catch (InvalidJwtException e) {
				// Only the last key's failure is thrown, so the cause describes the last key
				// tried. In debug mode that is the test key.
				if (iterator.hasNext()) {
					logger.error("Failed to validate token. Trying next key...");
				} else {
					throw new TokenValidationException("Failed to validate token", e);
				}
			}
		}
		// Reached only when the key list is empty, for example when the production key failed to
		// load and debug mode is off.
		throw new TokenValidationException("Failed to validate token: no public keys available");
	}

	@Override
	public AuthenticatedUserInfo validateTokenGetAuthUserInfo(String token)
			throws TokenValidationException {
		// An invalid token throws here, before any user info is built.
		JwtContext jwtContext = validateToken(token);
		CMAuthenticatedUserInfoGenerator tokenUserInfo = new CMAuthenticatedUserInfoGenerator();
		return tokenUserInfo.generate(jwtContext.getJwtClaims());
	}
	
	/**
	 * Order matters: the production key comes first and the test key second. Keys are loaded again
	 * on every call.
	 */
	protected List<PublicKey> getPublicKeys() {
		List<PublicKey> publicKeyList = new ArrayList<>();
		
		// first goes the production public key (mandatory key)
		try {
			publicKeyList.add(KeyUtil.getPublicKey());
		} catch (KeyException e) {
			// A load failure is logged rather than thrown, so validation carries on with whichever
			// keys did load.
			logger.error("Failed to get key: " + e.getMessage(), e);
		}
		
		// now add the test key (optional key) in debug mode
		if (GeneralSettingManager.getInstance().isDebugMode()) {
			try {
				publicKeyList.add(TestKeyUtil.getPublicKey());
			} catch (KeyException e) {
				logger.error("Failed to get test key: " + e.getMessage(), e);
			}
		}
		
		return publicKeyList;
	}
}
