/*
 * Starts the in-memory LDAP directory and then Jetty serving the webapp on a loopback port, and
 * calls the PeldezaExample service over plain HTTP. call sends at most one header and returns the
 * status code followed by the body, so tests match on prefixes such as 500 or on the whoAmI text
 * naming the Axis2 and Spring users. Both servers live for the whole class and are stopped after
 * it.
 */
package com.peldeza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldeza.cl.auth.DummyTokenGenerator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The webapp in Jetty from its own web.xml and descriptors, with the directory that loginConfiguration.json names. */
public class WebappTest {

    private static InMemoryDirectoryServer directory;

    private static Server server;

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        directory = Directory.start("src/main/ldap/directory.ldif");

        server = new Server();
        // No port is set, so Jetty binds a free one, and base is built from the port actually
        // bound once the server has started.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The descriptor is read from the build's filtered output, not from src/main/webapp.
        webapp.setDescriptor("target/filtered/web.xml");
        webapp.setParentLoaderPriority(true);
        // A webapp that fails to start makes server.start throw instead of leaving the server
        // running without it.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/services/PeldezaExample/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        directory.shutDown(true);
    }

    private static String call(String path, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        int status = connection.getResponseCode();
        // Responses of 400 and above carry their body on the error stream; a missing stream gives
        // an empty body.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void testTokenNamesTheUserOnBothSides() throws Exception {
        String token = DummyTokenGenerator.generateToken(108, "testuser");
        assertTrue(call("whoAmI", "Authorization", "Bearer " + token).contains("axis2: testuser; spring: testuser"));
        // The same token carried in the cmAuthToken cookie instead of the Authorization header
        // must give the same answer.
        assertTrue(call("whoAmI", "Cookie", "JSESSIONID=1; cmAuthToken=" + token).contains("axis2: testuser; spring: testuser"));
        assertTrue(call("whoAmI", null, null).contains("axis2: none; spring: none"));
    }

    @Test
    public void testLdapLoginNamesTheUserOnTheSpringSide() throws Exception {
        assertTrue(call("whoAmI?username=alice&password=alicepw", null, null).contains("axis2: none; spring: alice"));
        // A wrong password is expected to fail the whole request with status 500.
        assertTrue(call("whoAmI?username=alice&password=wrong", null, null).startsWith("500"));
    }

    @Test
    public void testInvalidTokenGetsAnError() throws Exception {
        String response = call("whoAmI", "X-CM-Authorization", DummyTokenGenerator.generateToken(109, "intruder"));
        assertTrue(response.startsWith("500"));
        // The rejected token's username must not be echoed in the error body.
        assertFalse(response.contains("intruder"));
    }

    @Test
    public void testRefreshConfigurationAnswersTheDatasourceNames() throws Exception {
        assertTrue(call("refreshConfiguration", null, null).contains("refreshConfiguration: exampleDatasource"));
    }
}
