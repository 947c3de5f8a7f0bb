package com.peldeza.cl.auth.sso;

import com.peldeza.cl.setting.GeneralSettingManager;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Deprecated shared-secret SSO checks. The expected password is the MD5 hex
 * digest of the username and the shared secret, so anyone who sees such a
 * request can reuse it. These methods should not be used for new integrations.
 * 
 */

public class SSOAuthDeprecatedUtil {
	
	private static final Logger logger = Logger.getLogger(SSOAuthDeprecatedUtil.class);
	
	public static boolean hasSharedSecret() {
		return StringUtils.isNotBlank(getSharedSecret());
	}
	
	public static String getSharedSecret() {
		return GeneralSettingManager.getInstance().getSharedSecretKeyForSSO();
	}
	
	public static String getEmailExtension() {
		return GeneralSettingManager.getInstance().getEmailExtensionForSSO();
	}
	
	/**
	 * Returns false when no shared secret is configured, so the digest check only runs with a
	 * non-blank secret.
	 */
	public static boolean isSharedSecretAuthenticatedDeprecated(String username, String password) {
		return hasSharedSecret() && ssoCheck(username, password);
	}
	
	// DEPRECATED: Use of this method is strongly not recommended
	public static boolean ssoCheck(String username, String password) {
		String ssoSharedSecret = getSharedSecret();
		boolean usingSSO = false;

		MessageDigest md = null;// MD5
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			logger.error("MD5 is not supported!");
			// An unavailable digest counts as a failed login instead of throwing.
			return false;
		}
		// create check
		byte[] hash = md.digest((username + "_" + ssoSharedSecret).getBytes());
		// Hex.encodeHex gives 32 lowercase characters, so the password must match in case as well.
		String check = new String(Hex.encodeHex(hash));

		// compared in constant time, so the time taken tells nothing of the expected digest
		if (password != null && MessageDigest.isEqual(check.getBytes(), password.getBytes())) {
			usingSSO = true;
		}

		return usingSSO;
	}
}
