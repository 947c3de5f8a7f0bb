/*
 * Produces SHA-1 and MD5 hex digests of UTF-8 text with Guava, and Base64 encodings of a string or
 * of a "username:password" pair.
 */
package com.peldeza.cl.util;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import org.apache.commons.codec.binary.Base64;

public class EncryptionUtil {
    private EncryptionUtil() {

    }

    public static String sha1(String data) {
        // Guava's HashCode prints lowercase hex: 40 characters for SHA-1, 32 for MD5.
        return Hashing.sha1().hashString(data, Charsets.UTF_8).toString();
    }

    public static String md5(String data) {
        return Hashing.md5().hashString(data, Charsets.UTF_8).toString();
    }

    public static String encodeCredentialsBase64(String data) {
        // getBytes uses the platform default charset, so bytes outside ASCII can encode
        // differently from one machine to another.
        byte[] encodedBytes = Base64.encodeBase64(data.getBytes());
        return new String(encodedBytes);
    }

    public static String encodeCredentialsBase64(String username, String password) {
        String cred = username + ":" + password;
        byte[] encodedBytes = Base64.encodeBase64(cred.getBytes());
        return new String(encodedBytes);
    }
}
