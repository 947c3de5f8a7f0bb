/*
 * Authenticates a username and password, trying a shared-secret digest first and LDAP second. The
 * secret and the email extension come from general settings through ConfigurationManager. Any
 * exception on either path is logged and turned into NotAuthorizedException.
 */
package com.peldeza.cl.user;

import com.peldeza.cl.exception.NotAuthorizedException;
import com.peldeza.cl.service.configuration.ConfigurationManager;
import com.gw.peldeza.ldap.LdapService;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * It authenticates and validates a request according to the desired authentication and authorization method
 * 
 * 
 */
@Component
public class UserValidator {

    private static final Logger logger = Logger.getLogger(UserValidator.class);

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private ExtenstionLdapConfiguration ldapConfiguration;

    public String validateUser(String username, String password) throws NotAuthorizedException {

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new NotAuthorizedException("Username and password must be not empty");
        }
        try {
            if (isSharedSecretAuthenticatedDeprecated(username, password)) {
                // On a shared-secret match the configured email extension is removed from the
                // name, so the name 'bobEXT' with extension 'EXT' gives 'bob'.
                return username.replace(getEmailExtension(), "");
            }
            else {
                // Otherwise LDAP is called with the loginConfiguration values, and the username is
                // returned as given.
                LdapService.isValidUser(ldapConfiguration, username, password);
                return username;
            }
        }
        catch (Exception e) {
            logger.error("Failed to validate user: " + username, e);
            throw new NotAuthorizedException("Exception when validating user: " + e.getMessage());
        }

    }

    public String getSharedSecret() {
        return (String) configurationManager.getGeneralConfguration("ssoSharedSecret");
    }

    public String getEmailExtension() {
        return (String) configurationManager.getGeneralConfguration("ssoEmailExtension");
    }

    public boolean isSharedSecretAuthenticatedDeprecated(String username, String password) {

        // A blank or unset secret turns this path off, and the short circuit skips the hashing.
        return(StringUtils.isNotBlank(getSharedSecret())) && ssoCheck(username, password);
    }

    public boolean ssoCheck(String username, String password) {
      
        String ssoSharedSecret = getSharedSecret();

        boolean usingSSO = false;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (Exception e) {
            // If MD5 is unavailable there is no match, and validation goes on to LDAP.
            return false;
        }
        // The expected password is the lowercase hex MD5 of the username, an underscore and the
        // secret, 32 characters long. For user 'ann' the hashed text is 'ann_' followed by the
        // secret. The bytes use the platform default charset.
        byte[] hash = md.digest((username + "_" + ssoSharedSecret).getBytes());

        String check = new String(Hex.encodeHex(hash));
        // compared in constant time, so the time taken tells nothing of the expected digest
        if (password != null && MessageDigest.isEqual(check.getBytes(), password.getBytes())) {
            usingSSO = true;
        }
        return usingSSO;
    }

}
