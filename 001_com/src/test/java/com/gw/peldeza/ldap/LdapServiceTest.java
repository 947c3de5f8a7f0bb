/*
 * Drives LdapService against an in-memory UnboundID directory that listens on a random loopback
 * port and is loaded from directory.ldif. A single LdapConfig reads live from an EnumMap, which
 * configure resets before each test to a service account, a single-bind DN template, a people
 * search base, name filters and limits. Tests then overwrite single entries to switch paths such
 * as double bind, anonymous authentication or search, custom filters and a lower result cap.
 * Together the tests cover password checks, name searches with and without filter flags, paged
 * service searches, attribute lookups and the context-processor hooks.
 */
package com.gw.peldeza.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class LdapServiceTest {

    /**
     * Principal that alice binds as: the single-bind template with {0} replaced by her username.
     */
    private static final String ALICE_DN = "uid=alice,ou=people,dc=example,dc=com";

    private static InMemoryDirectoryServer server;

    /**
     * EnumMap holds at most one value per LdapProperty; a property that was never put reads back
     * as null through getConfigValue.
     */
    private final Map<LdapProperty, String> settings = new EnumMap<>(LdapProperty.class);

    /**
     * Reads settings on every call, so a put made in the middle of a test affects every later
     * LdapService call in that test.
     */
    private final LdapConfig config = new LdapConfig() {
        @Override
        public String getConfigValue(LdapProperty property) {
            return settings.get(property);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the operating system choose a free port; configure reads it back with
        // getListenPort.
        serverConfig.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
        // a directory that allows unauthenticated binds: a DN with an empty password binds anonymously
        serverConfig.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                if (request.getRequest().getPassword().getValueLength() == 0) {
                    request.setRequest(new SimpleBindRequest());
                }
            }
        });
        server = new InMemoryDirectoryServer(serverConfig);
        // The true argument clears the directory before the LDIF entries are added; the file is
        // resolved from the test classpath.
        server.importFromLDIF(true, LdapServiceTest.class.getResource("/directory.ldif").getPath());
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        // true also closes the client connections that are still open.
        server.shutDown(true);
    }

    @Before
    public void configure() {
        // The auth and search URLs point at the same server.
        String url = "ldap://127.0.0.1:" + server.getListenPort();
        settings.put(LdapProperty.AUTH_SERVER_URL, url);
        settings.put(LdapProperty.SEARCH_SERVER_URL, url);
        settings.put(LdapProperty.AUTH_SECURITY_AUTHENTICATION, "simple");
        settings.put(LdapProperty.AUTH_SECURITY_PRINCIPAL, "uid=service,ou=services,dc=example,dc=com");
        settings.put(LdapProperty.AUTH_PASSWORD, "servicepw");
        settings.put(LdapProperty.AUTH_SINGLE_BIND, "true");
        // With single bind, the user's DN is this template with {0} set to the username, which is
        // how alice ends up bound as ALICE_DN.
        settings.put(LdapProperty.AUTH_SINGLE_BIND_DN, "uid={0},ou=people,dc=example,dc=com");
        settings.put(LdapProperty.AUTH_SEARCH_DN, "ou=people,dc=example,dc=com");
        settings.put(LdapProperty.AUTH_DN_ATTRIBUTE, "dn");
        settings.put(LdapProperty.AUTH_EMAIL_QUERY, "(mail={0})");
        settings.put(LdapProperty.SEARCH_DN, "ou=people,dc=example,dc=com");
        settings.put(LdapProperty.SEARCH_USERNAME_QUERY, "(uid={0})");
        // A one-word term goes through filter 1 and a two-word term through filter 2, with {0} and
        // {1} being the words.
        settings.put(LdapProperty.SEARCH_FILTER_1, "(|(sn={0})(givenName={0}))");
        settings.put(LdapProperty.SEARCH_FILTER_2, "(&(givenName={0})(sn={1}))");
        settings.put(LdapProperty.SEARCH_FILTER_1_CUSTOM_ALL, "(|(sn={0})(givenName={0})(mail={0}*))");
        settings.put(LdapProperty.SEARCH_FILTER_1_CUSTOM_1, "(sn={0})");
        // Terms shorter than three characters after trimming are rejected with
        // IllegalSearchTermException; both " " and "ab" fall under this limit.
        settings.put(LdapProperty.SEARCH_MIN_LENGTH, "3");
        // Caps the number of results; lowering it to 1 truncates the result list instead of
        // raising an error.
        settings.put(LdapProperty.SEARCH_MAX_RESULTS, "10");
        settings.put(LdapProperty.SOCKET_TIMEOUT, "5000");
        settings.put(LdapProperty.REFERRAL, "ignore");
    }

    /**
     * Passes only when isValidUser throws AuthenticationException: a true or a false return both
     * reach fail, and any other NamingException propagates.
     */
    private static void assertAuthenticationFails(LdapConfig config, String username, String password) throws NamingException {
        try {
            LdapService.isValidUser(config, username, password);
            fail("login accepted");
        } catch (AuthenticationException expected) {
        }
    }

    /**
     * Reads the first uid value of each result and keeps the result order, so the list comparisons
     * in the tests also check order.
     */
    private static List<String> uids(List<SearchResult> results) throws NamingException {
        String[] uids = new String[results.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = (String) results.get(i).getAttributes().get("uid").get();
        }
        return Arrays.asList(uids);
    }

    @Test
    public void testSingleAndDoubleBind() throws Exception {
        assertTrue(LdapService.isValidUser(config, "alice", "alicepw"));
        assertAuthenticationFails(config, "alice", "wrong");
        // The interceptor would accept an empty password as an anonymous bind, so this line checks
        // that the service itself refuses it.
        assertAuthenticationFails(config, "alice", "");

        // With single bind off, the user is looked up under AUTH_SEARCH_DN first, so a name with
        // no entry ends in AuthenticationException just like a wrong password.
        settings.put(LdapProperty.AUTH_SINGLE_BIND, "false");
        assertTrue(LdapService.isValidUser(config, "bob", "bobpw"));
        assertAuthenticationFails(config, "bob", "wrong");
        assertAuthenticationFails(config, "nobody", "bobpw");

        settings.put(LdapProperty.AUTH_ANONYMOUS, "true");
        // With anonymous authentication the service password is not needed, so carol still logs in
        // after it is set to a wrong value.
        settings.put(LdapProperty.AUTH_PASSWORD, "wrong");
        assertTrue(LdapService.isValidUser(config, "carol", "carolpw"));
    }

    @Test
    public void testSearchByName() throws Exception {
        // The single word Smith matches sn or givenName through filter 1, so both Smith entries
        // come back in this order.
        assertEquals(Arrays.asList("alice", "bob"),
                uids(LdapService.authAndSearchByName(config, "alice", "alicepw", "Smith", 10, "uid")));
        // Leading, trailing and repeated spaces do not produce extra words: the term counts as two
        // words, so filter 2 matches givenName Bob and sn Smith.
        assertEquals(Arrays.asList("bob"), uids(LdapService.authAndSearchByName(config, "alice", "alicepw", " Bob  Smith ", 10)));

        settings.put(LdapProperty.SEARCH_ANONYMOUS, "true");
        assertEquals(Arrays.asList("carol"), uids(LdapService.authAndSearchByName(config, "alice", "alicepw", "Carol", 10)));

        // A blank term and a two-letter term both fall under the SEARCH_MIN_LENGTH of 3.
        for (String term : new String[] { " ", "ab" }) {
            try {
                LdapService.authAndSearchByName(config, "alice", "alicepw", term, 10);
                fail("search term accepted: " + term);
            } catch (IllegalSearchTermException expected) {
            }
        }
    }

    @Test
    public void testSearchWithFiltersCappedByMaxResults() throws Exception {
        assertEquals(Arrays.asList("carol"), uids(LdapService.authAndSearchByNameWithFilters(config, "alice", "alicepw",
                "carol", 10, "uid", true, false, false)));
        // The filter used for each flag comes from the SEARCH_FILTER_*_CUSTOM_* settings; with the
        // second flag, Smith finds two entries.
        assertEquals(2, LdapService.authAndSearchByNameWithFilters(config, "alice", "alicepw", "Smith", 10,
                false, true, false).size());
        // more than two words: the first two, as in the search without flags
        settings.put(LdapProperty.SEARCH_FILTER_2_CUSTOM_1, "(&(givenName={0})(sn={1}))");
        // With three words, only the first two fill {0} and {1}, so Jr is dropped and bob is
        // found.
        assertEquals(Arrays.asList("bob"), uids(LdapService.authAndSearchByNameWithFilters(config, "alice", "alicepw",
                "Bob Smith Jr", 10, false, true, false)));
        try {
            // With all three flags false there is no filter to run, and this is reported as an
            // illegal search term.
            LdapService.authAndSearchByNameWithFilters(config, "alice", "alicepw", "Smith", 10, false, false, false);
            fail("searched with no filter");
        } catch (IllegalSearchTermException expected) {
        }

        // more matches than the maximum: the first ones, no error
        settings.put(LdapProperty.SEARCH_MAX_RESULTS, "1");
        assertEquals(1, LdapService.authAndSearchByNameWithFilters(config, "alice", "alicepw", "Smith", 10,
                false, true, false).size());
    }

    @Test
    public void testPagedServiceSearch() throws Exception {
        // With a page size of 2, a limit of 4 stops after two pages. A limit of 10 is above the
        // five inetOrgPerson entries, so all five come back over three pages.
        assertEquals(4, LdapService.pagedServiceSearch(config, "(objectClass=inetOrgPerson)", null, 2, 4).size());
        assertEquals(5, LdapService.pagedServiceSearch(config, "(objectClass=inetOrgPerson)", null, 2, 10).size());
        try {
            // A blank query raises IllegalArgumentException, unlike the IllegalSearchTermException
            // of the name searches.
            LdapService.pagedServiceSearch(config, " ", null, 2, 4);
            fail("empty query accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testUserAttributeSearches() throws Exception {
        // Returns the requested attributes plus the entry's DN under the AUTH_DN_ATTRIBUTE key
        // "dn".
        Map<String, String> mine = LdapService.searchMyAttributes(config, "alice", "alicepw", "mail", "cn");
        assertEquals("alice@example.com", mine.get("mail"));
        assertEquals(ALICE_DN, mine.get("dn"));
        // This overload takes a flag and a username but no password.
        assertEquals("Bob Smith", LdapService.searchMyAttributes(config, false, "bob", new String[] { "cn" }).get("cn"));
        // With true, the key is treated as an email address and matched through AUTH_EMAIL_QUERY;
        // an address with no entry raises AuthenticationException.
        assertEquals("carol", LdapService.searchUserAttributes(config, true, "carol@example.com", "uid").get("uid"));
        try {
            LdapService.searchUserAttributes(config, true, "nobody@example.com", "uid");
            fail("unknown user found");
        } catch (AuthenticationException expected) {
        }

        // The array variant keeps every value of a multi-valued attribute, in the directory's
        // order.
        assertEquals(Arrays.asList("555-0101", "555-0102"),
                LdapService.searchMyAttributesWithArrays(config, "alice", "alicepw", new String[] { "telephoneNumber" }).get("telephoneNumber"));
    }

    @Test
    public void testSearchProcessorsAndContexts() throws Exception {
        assertEquals("alice@example.com", LdapService.searchMyUserForStringAttrs(config, "alice", "alicepw", "mail").get("mail"));
        Map<String, List<String>> lists = LdapService.searchMyUserForListAttrs(config, "alice", "alicepw", "telephoneNumber");
        assertEquals(2, lists.get("telephoneNumber").size());
        // The list variant returns only the attributes that were asked for, so mail is absent.
        assertTrue(!lists.containsKey("mail"));
        assertEquals(Arrays.asList("carol"),
                LdapService.searchUserForListAttrs(config, true, "carol@example.com").get("uid"));

        // The processor returns the principal its context was opened with, which shows the
        // identity each helper binds as: alice's DN for the auth and search contexts, and the
        // service DN for the service context.
        LdapContextProcessor<Object> principal = ctx -> ctx.getEnvironment().get(Context.SECURITY_PRINCIPAL);
        assertEquals(ALICE_DN, LdapService.retrieveWithAuthContext(config, "alice", "alicepw", principal));
        assertEquals(ALICE_DN, LdapService.retrieveWithSearchContext(config, "alice", "alicepw", principal));
        assertEquals("uid=service,ou=services,dc=example,dc=com", LdapService.retrieveWithServiceContext(config, principal));
    }
}
