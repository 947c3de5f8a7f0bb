/*
 * Loads RSA keys from PEM text. getPublicKey opens publicKey.pem under the configured folder, and
 * the package-level readers turn any PEM stream into an X.509 public key or a PKCS#8 private key.
 * Both readers share decodePem, and every I/O, decoding or key-format failure comes out as a
 * KeyException.
 */
package com.peldeza.cl.util;

import com.peldeza.cl.parameters.WebParamterSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The token issuer's RSA public key: publicKey.pem in the configuration folder (PATH_TO_CONFIGURATION).
 */
public class KeyUtil {

	public static final String PUBLIC_KEY_FILE = "publicKey.pem";

	private KeyUtil() {
	}

	/**
	 * The folder is looked up and the file reopened on each call; a missing file raises
	 * FileNotFoundException, which is wrapped as KeyException.
	 */
	public static PublicKey getPublicKey() throws KeyException {
		String path = WebParamterSupplier.getParametrValueByKey(GeneralConstants.PATH_TO_CONFIGURATION_KEY);
		File file = new File(path + File.separator + PUBLIC_KEY_FILE);
		try (InputStream in = new FileInputStream(file)) {
			return readPublicKey(in);
		} catch (IOException e) {
			throw new KeyException("Can't read public key " + file, e);
		}
	}

	static PublicKey readPublicKey(InputStream pem) throws KeyException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodePem(pem)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new KeyException("Can't parse public key", e);
		}
	}

	static PrivateKey readPrivateKey(InputStream pem) throws KeyException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodePem(pem)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new KeyException("Can't parse private key", e);
		}
	}

	private static byte[] decodePem(InputStream pem) throws KeyException {
		// A null stream arrives when a classpath resource does not exist, so it is reported as a
		// missing key.
		if (pem == null) {
			throw new KeyException("Key not found");
		}
		try {
			String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
			// The regex strips armour lines such as "-----BEGIN PUBLIC KEY-----". The MIME decoder
			// then skips line breaks and other characters outside the Base64 alphabet, so a
			// wrapped PEM body decodes as one block.
			return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
		} catch (IOException e) {
			throw new KeyException("Can't read key", e);
		}
	}
}
