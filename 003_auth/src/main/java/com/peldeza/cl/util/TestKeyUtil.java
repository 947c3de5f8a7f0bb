package com.peldeza.cl.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The RSA test key pair that DummyTokenGenerator signs with, shipped as PEM resources.
 * Tokens signed with it are accepted only in debug mode.
 */
public class TestKeyUtil {

	private TestKeyUtil() {
	}

	public static PublicKey getPublicKey() throws KeyException {
		try (InputStream in = TestKeyUtil.class.getResourceAsStream("/testPublicKey.pem")) {
			return KeyUtil.readPublicKey(in);
		} catch (IOException e) {
			throw new KeyException("Can't read test public key", e);
		}
	}

	public static PrivateKey getPrivateKey() throws KeyException {
		try (InputStream in = TestKeyUtil.class.getResourceAsStream("/testPrivateKey.pem")) {
			return KeyUtil.readPrivateKey(in);
		} catch (IOException e) {
			throw new KeyException("Can't read test private key", e);
		}
	}
}
