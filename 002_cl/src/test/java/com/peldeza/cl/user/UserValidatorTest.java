/*
 * Runs the LDAP login service against an in-memory directory on a free local port, with
 * configuration files pointing at it. A directory user logs in by binding with their password, and
 * wrong or empty credentials are refused. A user in the shared-secret mail domain is accepted with
 * an MD5 of address and secret even after the directory is shut down.
 */
package com.peldeza.cl.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.peldeza.cl.TestContexts;
import com.peldeza.cl.exception.NotAuthorizedException;
import com.peldeza.cl.extensions.auth.LdapValidationService;
import com.peldeza.cl.util.EncryptionUtil;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class UserValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private InMemoryDirectoryServer server;

    private AnnotationConfigApplicationContext context;

    private LdapValidationService service;

    @Before
    public void setUp() throws Exception {
        InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port; getListenPort reports it back for the server
        // URL.
        serverConfig.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(serverConfig);
        // Entries come from the directory.ldif test resource, and true clears the directory before
        // the import.
        server.importFromLDIF(true, getClass().getResource("/directory.ldif").getPath());
        server.startListening();

        // The shared secret and the mail suffix drive the login path that does not touch LDAP.
        TestContexts.write(folder.getRoot(), "generalSetting.json",
                "{\"ssoSharedSecret\":\"s3cret\",\"ssoEmailExtension\":\"@example.org\"}");
        // The DN pattern has {0} where the username goes, and simple authentication means a plain
        // bind with that DN and the password.
        TestContexts.write(folder.getRoot(), "loginConfiguration.json", "{\"authServerUrl\":\"ldap://127.0.0.1:"
                + server.getListenPort() + "\",\"authSingleBind\":\"true\",\"authSecurityAuthentication\":\"simple\","
                + "\"authSingleBindDN\":\"uid={0},ou=people,dc=example,dc=com\"}");
        context = TestContexts.create(folder.getRoot());
        service = context.getBean(LdapValidationService.class);
    }

    @After
    public void tearDown() {
        context.close();
        server.shutDown(true);
    }

    private void assertRefused(String username, String password) {
        try {
            service.validateUser(username, password);
            fail("login accepted");
        } catch (NotAuthorizedException expected) {
        }
    }

    @Test
    public void testLdapLogin() {
        assertEquals("alice", service.validateUser("alice", "alicepw"));
        assertRefused("alice", "wrong");
        // Empty values must be refused here, because an LDAP simple bind with an empty password
        // counts as an anonymous bind and would otherwise succeed.
        assertRefused("alice", "");
        assertRefused("", "alicepw");
    }

    @Test
    public void testSharedSecretLoginWithoutLdap() {
        // With the directory gone, only the shared-secret check can accept a login.
        server.shutDown(true);
        // The password is the MD5 hex of the address, an underscore and the secret, and the
        // returned username is the address without the mail suffix.
        assertEquals("bob", service.validateUser("bob@example.org", EncryptionUtil.md5("bob@example.org_s3cret")));
        // The same address is refused when the hash is built from a different secret.
        assertRefused("bob@example.org", EncryptionUtil.md5("bob@example.org_other"));
    }
}
