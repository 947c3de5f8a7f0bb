/*
 * Tests token validation without Spring. Class setup writes general settings with orgCode 108 and
 * debug mode on, writes a fresh RSA public key as publicKey.pem, and passes the folder to the
 * configuration code through a registered thread-local map. DummyTokenGenerator tokens pass only
 * while debug mode is on, and tokens signed with the matching private key pass without it. Tokens
 * for another organisation, with a blank username, signed by another key or with an altered
 * payload are refused.
 */
package com.peldeza.cl.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldeza.cl.auth.jwt.JwtConstants;
import com.peldeza.cl.auth.jwt.JwtFactory;
import com.peldeza.cl.auth.jwt.TokenGenerationException;
import com.peldeza.cl.setting.GeneralSettingManager;
import com.peldeza.cl.util.GeneralConstants;
import com.peldeza.cl.util.ThreadLocalHandler;
import com.peldeza.cl.util.ThreadLocalWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenValidationServiceImplTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created once per class; its public half is what issuer-signed tokens are checked against.
     */
    private static KeyPair issuerKeys;

    private final TokenValidationService service = new TokenValidationServiceImpl();

    @BeforeClass
    public static void writeConfiguration() throws Exception {
        File dir = folder.getRoot();
        Files.write(new File(dir, "generalSetting.json").toPath(),
                "{\"orgCode\":\"108\",\"debugMode\":true}".getBytes(StandardCharsets.UTF_8));
        issuerKeys = newKeyPair();
        // PEM form: the DER-encoded key in MIME Base64, which breaks lines at 76 characters,
        // between BEGIN and END PUBLIC KEY lines.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(issuerKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        Files.write(new File(dir, "publicKey.pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        // Registered as visible so that lookups through ThreadLocalHandler.get can find the
        // configuration path.
        ThreadLocalWrapper<Map<String, String>> parameters = ThreadLocalHandler.register(Map.class,
                GeneralConstants.LOCAL_THREAD_TESTING, true);
        parameters.set(Collections.singletonMap(GeneralConstants.PATH_TO_CONFIGURATION_KEY, dir.getPath()));
    }

    /**
     * Debug mode lives in a shared singleton that tests change, so it is set back to true after
     * each test.
     */
    @After
    public void restoreDebugMode() {
        GeneralSettingManager.getInstance().setDebugMode("true");
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Signs a token with a random ID, a five-minute expiry and the username and org code claims
     * the service reads, using whichever private key is given.
     */
    static String signedToken(PrivateKey key, long orgCode) throws TokenGenerationException {
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setSubject("issuer-test");
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setClaim(JwtConstants.CMTokenAttributes.Username.getKey(), "issued");
        claims.setClaim(JwtConstants.CMTokenAttributes.OrgCode.getKey(), orgCode);
        return JwtFactory.Generators.getDefaultGenerator(claims, key).generateToken();
    }

    private void assertRefused(String token) {
        try {
            service.validateToken(token);
            fail("token accepted");
        } catch (TokenValidationException expected) {
        }
    }

    @Test
    public void testTokenIsAcceptedInDebugModeOnly() throws Exception {
        String token = DummyTokenGenerator.generateToken(108, "testuser");
        assertEquals("testuser", service.validateTokenGetAuthUserInfo(token).getUsername());

        GeneralSettingManager.getInstance().setDebugMode("false");
        assertRefused(token);
    }

    @Test
    public void testIssuerSignedTokenValidatesWithoutDebugMode() throws Exception {
        GeneralSettingManager.getInstance().setDebugMode("false");
        String token = signedToken(issuerKeys.getPrivate(), 108);
        assertEquals("issued", service.validateTokenGetAuthUserInfo(token).getUsername());
    }

    @Test
    public void testInvalidTokensAreRefused() throws Exception {
        assertRefused(DummyTokenGenerator.generateToken(109, "testuser"));
        // A username of one space is refused, so whitespace-only names count as missing.
        assertRefused(DummyTokenGenerator.generateToken(108, " "));
        // Correct claims signed with an unrelated key fail the signature check.
        assertRefused(signedToken(newKeyPair().getPrivate(), 108));

        // Replaces the payload with one naming another user while keeping the original header and
        // signature, so only the signature check can catch the change. URL-safe Base64 without
        // padding matches the JWT segment format.
        String[] parts = DummyTokenGenerator.generateToken(108, "testuser").split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String altered = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.replace("testuser", "admin").getBytes(StandardCharsets.UTF_8));
        assertRefused(parts[0] + "." + altered + "." + parts[2]);
    }

    @Test
    public void testGenerateTokenWithoutClaims() throws Exception {
        // A null claims set is rejected when the token is generated, with a message that names the
        // problem.
        try {
            JwtFactory.Generators.getDefaultGenerator(null, issuerKeys.getPrivate()).generateToken();
            fail("token generated without claims");
        } catch (TokenGenerationException e) {
            assertTrue(e.getMessage().contains("Token must have claims"));
        }
    }
}
