/*
 * Builds a signed JWT for tests. generateToken fills a fresh claim set with a generated id, an
 * issue time of now, a fixed issuer and subject, a 30-minute expiry and fixed user details. It
 * adds the caller's username and org code, then signs the claims with the test private key through
 * the default generator. The addClaimIfNotBlank helpers decide which values reach the claim set,
 * and main prints one token for org 108.
 */
package com.peldeza.cl.auth;

import com.peldeza.cl.auth.jwt.JwtConstants;
import com.peldeza.cl.auth.jwt.JwtFactory;
import com.peldeza.cl.util.KeyException;
import com.peldeza.cl.util.TestKeyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.jose4j.jwt.JwtClaims;

public class DummyTokenGenerator {
    /**
     * @param orgCode The organization code
     * @return a JWT encoded token
     *         returns an encoded JWT token string with fixed user info
     *
     *         !!! This method should be used in test scenarios only !!!
     */
    public static String generateToken(Integer orgCode, String username) throws com.peldeza.cl.auth.jwt.TokenGenerationException  {
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();

        claims.setIssuer("CCL");
        claims.setSubject("PeldeZa_Test");
        claims.setExpirationTimeMinutesInTheFuture(30);

        addClaimIfNotBlank(JwtConstants.CMTokenAttributes.Username,    username,       claims);
        addClaimIfNotBlank(JwtConstants.CMTokenAttributes.Mail,        "username@test.com",   claims);
        addClaimIfNotBlank(JwtConstants.CMTokenAttributes.FirstName,   "Test",         claims);
        addClaimIfNotBlank(JwtConstants.CMTokenAttributes.LastName,    "User",         claims);
        addClaimIfNotBlank(JwtConstants.CMTokenAttributes.OrgCode,     orgCode,        claims);

        try {
            // A KeyException from loading the test key is wrapped in the jwt package's
            // TokenGenerationException, not in the same-named class of this package.
            return JwtFactory.Generators.getDefaultGenerator(claims, TestKeyUtil.getPrivateKey()).generateToken();
        } catch (KeyException k) {
            throw new com.peldeza.cl.auth.jwt.TokenGenerationException(k);
        }
    }

    public static void addClaimIfNotBlank(JwtConstants.CMTokenAttributes attribute, Object claimValue, JwtClaims claims) {
        addClaimIfNotBlank(attribute.getKey(), claimValue, claims);
    }

    public static void addClaimIfNotBlank(String claimName, Object claimValue, JwtClaims claims) {
        if (!StringUtils.isBlank(claimName)) {
            // The blank check looks at the value's text but stores the original object, so orgCode
            // 108 passes as "108" and is kept as an Integer. A null value, a value with blank text
            // or a blank claim name leaves the claims unchanged.
            if ((claimValue != null) && StringUtils.isNotBlank(claimValue.toString())) claims.setClaim(claimName, claimValue);
        }
    }


    // TEST use
    public static void main(String[] args) throws com.peldeza.cl.auth.jwt.TokenGenerationException  {
        BasicConfigurator.configure();

        System.setProperty("java.io.tmpdir", "c:\\Tomcat7\\temp\\");
        System.out.println("The token: " + generateToken(108, "testuser"));
    }
}
