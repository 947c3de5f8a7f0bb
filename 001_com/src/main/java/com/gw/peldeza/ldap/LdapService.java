package com.gw.peldeza.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.log4j.Logger;

/**
 * Static helpers that open LDAP contexts as the service user, anonymously or as a given user, and
 * run searches through them. Methods that open a context close it themselves, except
 * connectAsServiceUser, getAuthContext and getSearchContext, whose returned contexts belong to the
 * caller.
 */
public class LdapService {

	private static final Logger LOG = Logger.getLogger(LdapService.class);
	/**
	 * This is the JDK's built-in LDAP provider. The connect timeout property used below is
	 * specific to it.
	 */
	private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	// =======================
	// APPROVED/NEW SERVICE METHODS
	// =======================
	
	/**
	 * Shuts down the context, printing the stack trace of any error that is thrown.
	 * @param context
	 */
	public static void closeContextQuietly(LdapContext context) {
		// Null is accepted so finally blocks can pass a context whose opening threw. Close errors
		// are printed, not rethrown, so they never replace the try block's result or exception.
		if (null != context) {
			try {
				context.close();
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a context without credentials and applies the configured referral handling. The caller
	 * owns the returned context and must close it.
	 */
	private static LdapContext connectAnonymously(LdapConfig config, String ldapProviderURL) throws NamingException {

		log("=== ldapProviderUrl = " + ldapProviderURL);

		// Set up the environment for creating the initial context
		Hashtable<String, String> authEnv = new Hashtable<String, String>(2);
		// Only the factory and URL are supplied, with no principal or credentials, so the bind is
		// anonymous.
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		authEnv.put(Context.PROVIDER_URL, ldapProviderURL);

		// is SSL is on, set the system properties to the truststore values specified in 
		// the configuration
		if (config.useSSL()) {
			// These are JVM-wide system properties, so they apply to every SSL connection in the
			// process, not just this one. They must be set before the context below opens its
			// connection.
			System.setProperty("javax.net.ssl.trustStore", config.getSSLCertificateStore());
			System.setProperty("javax.net.ssl.trustStorePassword", config.getSSLPassword());
		}

		// Create initial context for connection... any failures will throw NamingException
		LdapContext ctx = new InitialLdapContext(authEnv, null);

		// Add referrals
		config.getReferralProcessor().addToContext(ctx);

		return ctx;
	}

	/**
	 * Binds as securityPrincipal using the configured mechanism. Bad credentials surface from the
	 * context constructor as a NamingException, typically AuthenticationException. The caller owns
	 * the returned context.
	 */
	private static LdapContext connectAsUser(LdapConfig config, String ldapProviderURL, String securityPrincipal, String password) throws NamingException {

		log("CONNECTING to: " + ldapProviderURL);
		log("BINDING as: " + securityPrincipal);

		// Set up the environment for creating the initial context
		Hashtable<String, String> authEnv = new Hashtable<String, String>(11);
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		authEnv.put(Context.PROVIDER_URL, ldapProviderURL);

		// Using the configured authentication mechanism
		authEnv.put(Context.SECURITY_AUTHENTICATION, config.getAuthSecurityAuthentication());
		// Hashtable rejects null values, so a null principal or password throws
		// NullPointerException here, before any connection is attempted.
		authEnv.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
		authEnv.put(Context.SECURITY_CREDENTIALS, password);

		// Supply socket timeout
		if (config.hasSocketTimeout()) {
			// This JDK provider property is in milliseconds and bounds only connection setup.
			authEnv.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(config.getSocketTimeout()));
		}

		// is SSL is on, set the system properties to the truststore values specified in
		// the configuration
		if (config.useSSL()) {
			// These are JVM-wide system properties, set before the connection opens; see
			// connectAnonymously.
			System.setProperty("javax.net.ssl.trustStore", config.getSSLCertificateStore());
			System.setProperty("javax.net.ssl.trustStorePassword", config.getSSLPassword());
		}

		// Create initial context for connection... any failures will throw NamingException
		LdapContext ctx = new InitialLdapContext(authEnv, null);

		// Add referrals
		config.getReferralProcessor().addToContext(ctx);

		return ctx;
	}

	/* ------------------------------------------------- *
	 * getLdapContext methods                            *
	 * ------------------------------------------------- */

	/*
	 * Given a LdapService configuration, return a Ldap context bound as the
	 * configured service user, or an anonymous context if anonymous auth is configured
	 */
	public static LdapContext connectAsServiceUser(LdapConfig config) throws NamingException {

		String authUrl = config.getAuthServerUrl();
		log("getLdapContext param value [ldapProviderURL] " + authUrl);

		// An anonymous configuration ignores the service principal and password entirely.
		if (config.isAuthAnonymous()) {
			log("attempting to connect ANONYMOUSLY to :: " + authUrl);
			return connectAnonymously(config, authUrl);

		}

		String securityPrincipal = config.getAuthSecurityPrincipal();
		String servicePassword = config.getAuthPassword();	

		log("attempting to authenticate as service user :: " + securityPrincipal);
		return connectAsUser(config, authUrl, securityPrincipal, servicePassword);
	}

	// =======================
	// SEARCH SERVICE METHODS
	// =======================

	/**
	 * Searches name against {@link LdapConfig#getSearchDN()} using
	 * {@link LdapConfig#getSearchFilter1()} for single-space-delimited search strings with no
	 * spaces, and {@link LdapConfig#getSearchFilter2()} for all other cases.
	 * 
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param namesToSearchFor Whitespace-separated names to search for
	 * @param maxRows Maximum number of rows to retrieve
	 * @return List of matching search results
	 * @throws NamingException 
	 * @throws IllegalSearchTermException
	 *             Thrown when the supplied search term is empty
	 */
	public static List<SearchResult> authAndSearchByName(LdapConfig config, String username, String password,
			String namesToSearchFor, int maxRows, String sortBy) throws NamingException {
		LdapContext searchContext = null;
		try {
			searchContext = getSearchContext(config, username, password);
			// Results are fully read into a list before the finally closes the context, so the
			// returned list stays usable.
			return directorySearchWithContext(config, searchContext, namesToSearchFor, maxRows, sortBy);
		} finally {
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Searches name against {@link LdapConfig#getSearchDN()} using
	 * {@link LdapConfig#getSearchFilter1()} for single-space-delimited search strings with no
	 * spaces, and {@link LdapConfig#getSearchFilter2()} for all other cases.
	 * 
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param namesToSearchFor Whitespace-separated names to search for
	 * @param maxRows Maximum number of rows to retrieve
	 * @return List of matching search results
	 * @throws NamingException 
	 * @throws IllegalSearchTermException
	 *             Thrown when the supplied search term is empty
	 */
	public static List<SearchResult> authAndSearchByName(LdapConfig config, String username, String password,
                                                         String namesToSearchFor, int maxRows) throws NamingException {
		return authAndSearchByName(config, username, password ,namesToSearchFor, maxRows ,null);
	}

	/**
	 * Searches name against {@link LdapConfig#getSearchDN()} using the custom
	 * search filters selected by the filter flags.
	 * 
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param namesToSearchFor Whitespace-separated names to search for
	 * @param maxRows Maximum number of rows to retrieve
	 * @param sortBy Attribute to sort results by
	 * @param filter1
	 * @param filter2
	 * @param filter3
	 * @return List of matching search results
	 * @throws NamingException 
	 * @throws IllegalSearchTermException
	 *             Thrown when the supplied search term is empty
	 */
	public static List<SearchResult> authAndSearchByNameWithFilters(LdapConfig config, String username,
			String password, String namesToSearchFor, int maxRows, String sortBy, boolean filter1, boolean filter2,
			boolean filter3) throws NamingException {
		LdapContext searchContext = null;
		try {
			searchContext = getSearchContext(config, username, password);
			return directorySearchWithFilters(config, searchContext, namesToSearchFor, maxRows, sortBy, filter1, filter2,
					filter3);
		} finally {
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Searches name against {@link LdapConfig#getSearchDN()} using the custom
	 * search filters selected by the filter flags.
	 * 
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param namesToSearchFor Whitespace-separated names to search for
	 * @param maxRows Maximum number of rows to retrieve
	 * @param filter1
	 * @param filter2
	 * @param filter3
	 * @return List of matching search results
	 * @throws NamingException 
	 * @throws IllegalSearchTermException
	 *             Thrown when the supplied search term is empty
	 */
	public static List<SearchResult> authAndSearchByNameWithFilters(LdapConfig config, String username,
                                                                    String password, String namesToSearchFor, int maxRows, boolean filter1, boolean filter2,
                                                                    boolean filter3) throws NamingException {
		return authAndSearchByNameWithFilters(config, username, password, namesToSearchFor, maxRows, null, filter1, filter2,
				filter3);
	}

	/**
	 * Searches names using a previously-opened {@link LdapContext}.
	 * 
	 * <p><strong>NOTE:</strong> The caller must close <code>authContext</code>
	 * when all requested operations are complete.</p>
	 * 
	 * @param config
	 * @param authContext LDAP context, previously opened as an authenticated user
	 * @param namesToSearchFor Whitespace-separated names to search for
	 * @param maxRows Maximum number of rows to retrieve
	 * @param sortBy Attribute to sort results by
	 * @return List of matching search results
	 * @throws NamingException
	 * @throws IllegalSearchTermException
	 *             Thrown when the supplied search term is empty
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static List<SearchResult> directorySearchWithContext(LdapConfig config, LdapContext authContext,
			String namesToSearchFor, int maxRows, String sortBy) throws NamingException {

		// Check for an empty search string.
		if (namesToSearchFor == null || namesToSearchFor.trim().isEmpty()) {
			throw new IllegalSearchTermException("Search term cannot be empty");
		}
		// The string is trimmed before the length check, so "  ab  " counts as 2 characters.
		namesToSearchFor = namesToSearchFor.trim();

		// Check for a search string that is too short
		int minSearchStringLength = config.getSearchMinLength();
		if (namesToSearchFor.length() < minSearchStringLength) {
			throw new IllegalSearchTermException(
					"Search term must be at least " + minSearchStringLength + " characters long");
		}

		// Initialize the search controls.
		SearchControls controls = new SearchControls();
		// A count limit of 0 means no limit in SearchControls.
		controls.setCountLimit(maxRows);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		// split the string on whitespace
		String[] searchText = namesToSearchFor.split("\\s+");
		// The string is split after the trim, so there is no empty leading token. "Jane Q Smith"
		// gives three tokens.
		String searchQuery = null;
		Object[] searchParams = null;

		// if it's only one word, do one query, else do the other
		if (searchText.length == 1) {
			searchQuery = config.getSearchFilter1();
			// One word passes the whole trimmed string as {0}.
			searchParams = new Object[] { namesToSearchFor };
		} else {
			searchQuery = config.getSearchFilter2();
			// Two or more words pass only the first two, as {0} and {1}. With "Jane Q Smith",
			// "Smith" does not reach the filter.
			searchParams = new Object[] { searchText[0], searchText[1] };
		}

		// Add sort control if requested
		if (sortBy != null && !sortBy.isEmpty()) {
			try {
				// Request controls stay on the context for later operations through it. CRITICAL
				// makes a server without sort support reject the search.
				authContext.setRequestControls(new Control[] { new SortControl(sortBy, Control.CRITICAL) });
			} catch (IOException e) {
				// If the sort control cannot be encoded, the failure is only logged and the search
				// runs unsorted.
				log("IOException: " + e.getMessage());
			}
		}

		return safeSearch(authContext, config.useStartTls(), config.getSearchDN(), searchQuery, searchParams, controls);
	}
	
	/**
	 * Variant of {@link #directorySearchWithContext(LdapConfig, LdapContext, String, int, String)}
	 * that selects custom search filters by the filter flags.
	 * 
	 * @param config
	 * @param authContext
	 * @param namesToSearchFor
	 * @param maxRows
	 * @param sortBy
	 * @param filter1
	 * @param filter2
	 * @param filter3
	 * @return
	 * @throws NamingException
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static List<SearchResult> directorySearchWithFilters(LdapConfig config, LdapContext authContext,
			String namesToSearchFor, int maxRows, String sortBy, boolean filter1, boolean filter2, boolean filter3)
			throws NamingException {
		// Check for an empty search string.
		if (namesToSearchFor == null || namesToSearchFor.trim().isEmpty()) {
			throw new IllegalSearchTermException("Search term cannot be empty");
		}
		namesToSearchFor = namesToSearchFor.trim();

		// Check for a search string that is too short
		int minSearchStringLength = config.getSearchMinLength();
		if (namesToSearchFor.length() < minSearchStringLength) {
			throw new IllegalSearchTermException(
					"Search term must be at least " + minSearchStringLength + " characters long");
		}

		// limit maxRows to the SearchMaxResults value in the configuration
		int serverMaxResults = config.getSearchMaxResults();
		// Initialize the search controls.
		SearchControls controls = new SearchControls();
		// Takes the smaller value: a config limit of 100 and maxRows of 250 give 100. If either is
		// 0 the limit is 0, which SearchControls treats as no limit.
		controls.setCountLimit(serverMaxResults < maxRows ? serverMaxResults : maxRows);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// split the string on whitespace
		String[] searchText = namesToSearchFor.split("\\s+");
		// The first true flag wins, in the order filter1, filter2, filter3. The word count then
		// picks that flag's single-word or multi-word filter.
		String searchQuery = null;
		Object[] searchParams = null;

		// pick the query by word count and the selected filter
		if (searchText.length == 1 && filter1) {
			searchQuery = config.getSearchFilter1CustomAll();
			searchParams = new Object[] { namesToSearchFor };
		} else if (searchText.length > 1 && filter1) {
			searchQuery = config.getSearchFilter2CustomAll();
			searchParams = new Object[] { searchText[0], searchText[1] };
		} else if (searchText.length == 1 && filter2) {
			searchQuery = config.getSearchFilter1Custom1();
			searchParams = new Object[] { namesToSearchFor };
		} else if (searchText.length > 1 && filter2) {
			searchQuery = config.getSearchFilter2Custom1();
			searchParams = new Object[] { searchText[0], searchText[1] };
		} else if (searchText.length == 1 && filter3) {
			searchQuery = config.getSearchFilter1Custom2();
			searchParams = new Object[] { namesToSearchFor };
		} else if (searchText.length > 1 && filter3) {
			searchQuery = config.getSearchFilter2Custom2();
			searchParams = new Object[] { searchText[0], searchText[1] };
		}
		// Reached when no flag is set or the selected filter is not configured.
		if (searchQuery == null) {
			throw new IllegalSearchTermException("No search filter is selected or configured");
		}

		// Add sort control if requested
		if (sortBy != null && !sortBy.isEmpty()) {
			try {
				authContext.setRequestControls(new Control[] { new SortControl(sortBy, Control.CRITICAL) });
			} catch (IOException e) {
				log("IOException: " + e.getMessage());
			}
		}

		return safeSearch(authContext, config.useStartTls(), config.getSearchDN(), searchQuery, searchParams, controls);
	}

	/**
	 * Variant of {@link #directorySearchWithContext(LdapConfig, LdapContext, String, int, String)}.
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static List<SearchResult> directorySearchWithContext(LdapConfig config, LdapContext authContext, String namesToSearchFor, int maxRows) throws NamingException {
		return directorySearchWithContext(config, authContext, namesToSearchFor, maxRows, null);
	}

	/**
	 * Variant of {@link #directorySearchWithFilters(LdapConfig, LdapContext, String, int, String, boolean,boolean,boolean)}.
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static List<SearchResult> directorySearchWithFilters(LdapConfig config, LdapContext authContext, String namesToSearchFor, int maxRows, boolean filter1, boolean filter2, boolean filter3) throws NamingException {
		return directorySearchWithFilters(config, authContext, namesToSearchFor, maxRows, null, filter1, filter2, filter3);
	}

	// =======================
	// PAGED SEARCH SERVICE METHODS
	// =======================

	/**
	 * Executes a paged LDAP search, fetching <code>limit</code> rows
	 * total, in buffered blocks of <code>pageSize</code>, and bypassing the
	 * maximum row size limit.
	 * 
	 * <p>
	 * <b>IMPORTANT:</b> If the environment doesn't support the paging
	 * request control, this method will fail. The exact error response will be
	 * dependent on the environment's handling of unrecognized controls. However,
	 * every environment should reject the search.
	 * </p>
	 * @param config
	 * @param queryPattern
	 * @param queryParams
	 * @param pageSize Number of records per server response
	 * @param limit Maximum number of rows to retrieve
	 * @return List of matching search results
	 * @throws NamingException
	 * @throws IllegalArgumentException
	 *             Thrown when queryPattern is empty
	 */
	public static List<SearchResult> pagedServiceSearch(LdapConfig config, String queryPattern, Object[] queryParams, int pageSize, int limit) throws NamingException {

		LdapContext searchContext = null;
		try {
			searchContext = connectAsServiceUser(config);
			return pagedServiceSearchWithContext(config, searchContext, queryPattern, queryParams, pageSize, limit);

		} finally {
			/** search context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * paged service search helper method
	 * @param config
	 * @param authContext
	 * @param queryPattern
	 * @param queryParams
	 * @param pageSize Number of records per server response
	 * @param limit Maximum number of rows to retrieve
	 * @return List of matching search results
	 * @throws NamingException
	 * @throws IllegalArgumentException
	 */
	private static List<SearchResult> pagedServiceSearchWithContext(LdapConfig config, LdapContext authContext, String queryPattern,
			Object[] queryParams, int pageSize, int limit) throws NamingException {
		// Check for an empty search string.
		if (queryPattern == null || queryPattern.trim().isEmpty()) {
			log("LDAP query cannot be empty");
			// Thrown before any request is sent. The context passed in stays open for the caller
			// to close.
			throw new IllegalArgumentException("LDAP query cannot be empty");
		} else {
			queryPattern = queryPattern.trim();

			// Adjust page size
			if (pageSize > limit) {
				// Clamp: a pageSize of 500 with a limit of 200 becomes 200, so no page asks for
				// more rows than will be kept.
				pageSize = limit;
			}

			// Initialize the search controls.
			SearchControls controls = new SearchControls();
			// A limit of 0 means no count limit.
			controls.setCountLimit(limit);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			return safePagedSearch(authContext, config.useStartTls(), config.getSearchDN(), queryPattern, queryParams, controls, pageSize, limit);
		}
	}

	// =======================
	// AUTH SERVICE METHODS
	// =======================

	/**
	 * Get a Ldap Context for authentication using the configuration, username
	 * and password passed in. If its a single bind, a direct bind is attempted,
	 * otherwise a double bind is done
	 * 
	 * @param config LDAP configuration, including type of bind to perform
	 * @param username User to be authenticated
	 * @param password User's password
	 * @return Ldap context authenticated for the specified user. For double
	 *         bind, the user's DN is first looked up using the service user.
	 * @throws AuthenticationException
	 *             Thrown when authentication fails
	 * @throws NamingException 
	 * @deprecated Use {@link #retrieveWithAuthContext(LdapConfig, String, String, LdapContextProcessor)}
	 */
	@Deprecated
	public static LdapContext getAuthContext(LdapConfig config, String username, String password)
			throws NamingException {
		log(" LDAP USERNAME: " + username);
		// a DN with an empty password is an unauthenticated bind, which a directory may accept as anonymous
		if (password == null || password.isEmpty()) {
			// The password is checked before any connection is made, so an empty password never
			// reaches the directory in either bind mode.
			throw new AuthenticationException("Empty password for user '" + username + "'");
		}
		// A single bind derives the bind DN from the username through configuration. A double bind
		// first looks the DN up in the directory.
		if (config.isSingleBind()) {
			log("in LdapContext.authUser(), attempting SINGLE bind...");
			return getLdapContextForSingleBind(config, username, password);			
		} else {
			log("in LdapContext.authUser(), attempting DOUBLE bind...");
			return getLdapContextForDoubleBind(config, username, password);
		}
	}

	/**
	 * For a double bind, look up the user's DN as the service user (or
	 * anonymously), then bind as that DN
	 * 
	 * @param config LDAP configuration
	 * @param username User to be authenticated
	 * @param password Users' password
	 * @return Ldap context authenticated for the specified user
	 * @throws AuthenticationException
	 *             Thrown when authentication fails
	 * @throws NamingException 
	 */
	private static LdapContext getLdapContextForDoubleBind(LdapConfig config, String username, String password)
			throws NamingException {

		String authUrl = config.getAuthServerUrl();
		log("getLdapContext param value [ldapProviderURL] " + authUrl);
		LdapContext authContext = null;
		
		try {

			// If required, connect a "master ldap user" to query the directory
			if (config.isAuthAnonymous()) {
				// The directory is expected to allow anonymous lookups of
				// the user's DN attribute

				log("attempting to connect ANONYMOUSLY to :: " + authUrl);
				authContext = connectAnonymously(config, authUrl);

			} else {
				// Get User details using the configured service user

				String securityPrincipal = config.getAuthSecurityPrincipal();
				String servicePassword = config.getAuthPassword();				

				log("in getLdapContextForDoubleBind(), attempting to authenticate as service user :: " + securityPrincipal);
				authContext = connectAsUser(config, authUrl, securityPrincipal, servicePassword);
				log("in getLdapContextForDoubleBind(), successfully authenticated as service user :: " + securityPrincipal);
			}

			log("in getLdapContextForDoubleBind(), now attempting to search for username :: " + username);
			String rebindDnAttribute = config.getAuthDNAttribute();
			log("in getLdapContextForDoubleBind() AFTER first connectAsUser, searchDN is :: " + config.getAuthSearchDN());

			// searchUserAttribute throws AuthenticationException when no entry matches, so an
			// unknown username fails here, before the second bind.
			Map<String, String> map = searchUserAttribute(config, authContext, config.getAuthSearchDN(), username, rebindDnAttribute);
			// An entry that lacks the attribute gives null here, because the mapper skips absent
			// attributes; the blank check below catches it. If the attribute is named "dn", this
			// is the entry's full name.
			String userDN = map.get(rebindDnAttribute);

			log("getLdapContext, userDN :: " + userDN);

			if (null == userDN || userDN.isEmpty()) {
				log("user '" + username + "' has a blank " + rebindDnAttribute + " attribute");
				throw new AuthenticationException("user '" + username + "' has a blank " + rebindDnAttribute + " attribute");
			}

			log("in getLdapContextForDoubleBind(), reached as far as final connectAsUser() call");
			// The user context is opened while the lookup context is still open. The finally below
			// closes only the lookup context; the returned user context belongs to the caller.
			return connectAsUser(config, authUrl, userDN, password);
		} finally {
			/** auth context is always opened here, always clean it up here **/
			closeContextQuietly(authContext);	
		}

	}

	/**
	 * For a single bind, get an authenticated Ldap context by binding directly
	 * as the Ldap User
	 * 
	 * @param config LDAP configuration 
	 * @param username User to be authenticated
	 * @param password User's password
	 * @return Ldap context authenticated for the specified user
	 * @throws AuthenticationException
	 *             Thrown when authentication fails
	 * @throws NamingException 
	 */
	private static LdapContext getLdapContextForSingleBind(LdapConfig config, String username, String password)
			throws NamingException {

		// STEP 1 (NO EXTRA QUERY)
		// Get the Ldap Context for this user based on credentials provided.

		String ldapServer = config.getAuthServerUrl();
		// No directory lookup happens here. The DN comes straight from configuration, so a wrong
		// username shows up as a bind failure.
		String userBindDn = config.getAuthSingleBindDN(username);

		log("getLdapContext param value [ldapProviderURL] :: " + ldapServer);
		log("getLdapContext param value [userBindDn] :: " + userBindDn);

		return connectAsUser(config, ldapServer, userBindDn, password);
	}

	/**
	 * Parse the search results into a hash map of attribute key-> value
	 * @param searchResults
	 * @param searchAttrs
	 * @param userName
	 * @return the map of attributes
	 * @throws NamingException
	 */
	public static Map<String, String> mapLdapUserAttributes(List<SearchResult> searchResults, String[] searchAttrs,
			String userName) throws NamingException {

		// Only the first result is used. get(0) on an empty list throws IndexOutOfBoundsException,
		// so callers check for no results first.
		SearchResult sr = searchResults.get(0);

		// TODO - implement configurable DN match attribute, theoretically
		// searchAttrs[0] should be the right one but that's not required per the
		// contract.
		// Alternatively, use sr.getName() to simplify code
		String dn = sr.getNameInNamespace();
		log("dn :: " + dn);

		Attributes attributes = sr.getAttributes();
		if (null == attributes) {
			log("user '" + userName + "' has no attributes");
			throw new InvalidAttributesException("user '" + userName + "' has no attributes");
		}

		Map<String, String> map = new HashMap<String, String>();

		for (String searchAttr : searchAttrs) {

			// Requested attributes that are absent from the entry are left out of the map rather
			// than failing.
			Attribute dnAttr = attributes.get(searchAttr);

			if (null != dnAttr) {
				// get() returns only the first value of a multi-valued attribute. The cast throws
				// ClassCastException for a non-String value such as binary data.
				String attrValue = (String) dnAttr.get();

				if (null == attrValue || attrValue.trim().isEmpty()) {
					log("user '" + userName + "' has a blank " + searchAttr + " attribute value.");
					throw new InvalidAttributeValueException("user '" + userName + "' has a blank " + searchAttr + " attribute value.");
				}

				map.put(searchAttr, attrValue);
			}
		}

		// This is put after the loop, so a requested attribute named "dn" is replaced by the
		// entry's full name.
		map.put("dn", dn);

		return map;
	}

	/**
	 * parses attributes from search results
	 * 
	 * @param searchResults from ldap query
	 * @return map of attributes
	 */
	public static Map<String, String> mapLdapUserAttributes(List<SearchResult> searchResults) throws NamingException {

		// Only the first result is used. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		SearchResult sr = searchResults.get(0);
		String dn = sr.getNameInNamespace();
		Attributes attributes = sr.getAttributes();

		Map<String, String> map = new HashMap<String, String>();
		// This is put before the loop, so an attribute whose ID is "dn" would replace the full
		// name.
		map.put("dn", dn);

		// An entry without attributes still yields a map holding "dn".
		if (null == attributes) {
			return map;
		}

		for (NamingEnumeration<? extends Attribute> attributesEnum = attributes.getAll(); attributesEnum.hasMore();) {

			Attribute attr = attributesEnum.next();

			String name = attr.getID();

			Object valueObj = attr.get();
			// Non-String values, such as binary attributes, are skipped. Only the first value of
			// each attribute is kept.
			if (valueObj instanceof String) {
				String value = (String) valueObj;
				map.put(name, value);
			}
		}

		return map;
	}

	/**
	 * parses attributes from search results
	 * 
	 * @param searchResults Search results
	 * @return map of attributes
	 * @throws NamingException
	 */
	public static Map<String, List<String>> mapLdapUserAttributeLists(List<SearchResult> searchResults)
			throws NamingException {

		SearchResult sr = searchResults.get(0);
		String dn = sr.getNameInNamespace();
		Attributes attributes = sr.getAttributes();

		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> dnList = new ArrayList<String>();
		dnList.add(dn);
		// "dn" maps to a one-element list. It is put first, so an attribute whose ID is "dn"
		// replaces it.
		map.put("dn", dnList);

		if (null == attributes) {
			return map;
		}

		for (NamingEnumeration<? extends Attribute> attributesEnum = attributes.getAll(); attributesEnum.hasMore();) {

			Attribute attr = attributesEnum.next();
			String name = attr.getID();
			NamingEnumeration<?> valsEnum = attr.getAll();
			List<String> valuesList = new ArrayList<String>();

			while (valsEnum.hasMore()) {
				Object valueObj = valsEnum.next();
				// Non-String values are dropped, so a binary attribute maps to an empty list
				// rather than being absent.
				if (valueObj instanceof String) {
					valuesList.add((String) valueObj);
				}
			}

			map.put(name, valuesList);
		}

		return map;
	}


	// =======================
	// ATTRIBUTE SERVICE METHODS
	// =======================

	/**
	 * Returns an Ldap context for search services. The user is authenticated
	 * first; if searches are anonymous, a new anonymous Ldap context is
	 * returned instead.
	 * 
	 * @param config LDAP configuration 
	 * @param username
	 *            The user to authenticate
	 * @param password
	 *            The password for the user to authenticate
	 * @return
	 * @throws NamingException
	 * @throws AuthenticationException
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static LdapContext getSearchContext(LdapConfig config, String username, String password) throws NamingException {

		// The user is always authenticated first, even when searches are anonymous, so bad
		// credentials fail before any search runs.
		LdapContext authContext = getAuthContext(config, username, password);

		// note that getAuthContext will handle all ldap single bind and double
		// bind. If the search IS anonymous, this routine will discard the
		// 'authContext' and open a new anonymous ldap context to do the search
		if (config.isSearchAnonymous()) {
			closeContextQuietly(authContext);
			// The anonymous search context uses the search server URL, not the auth URL.
			return connectAnonymously(config, config.getSearchServerUrl());
		} else {
			return authContext;
		}
	}
	
	/**
	 * Invokes an {@link LdapContextProcessor} using an {@link LdapContext} for the user 
	 * specified in the search context configuration.
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param processor
	 * @return
	 * @throws NamingException
	 * @throws AuthenticationException
	 */
	public static <T> T retrieveWithSearchContext(LdapConfig config, String username, String password, LdapContextProcessor<T> processor) throws NamingException {
		// The context is opened outside the try, so if opening fails there is nothing to close.
		// The processor must not keep ctx after it returns, because ctx is closed then.
		LdapContext ctx = getSearchContext(config, username, password);
		try{
			return (processor.retrieveWithContext(ctx));
		}finally {
			/** search context is always opened here, always clean it up here **/
			closeContextQuietly(ctx);	
		}
	}
	
	/**
	 * Invokes an {@link LdapContextProcessor} using an {@link LdapContext} for the user 
	 * specified in the auth context configuration.
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param processor
	 * @return
	 */
	public static <T> T retrieveWithAuthContext(LdapConfig config, String username, String password, LdapContextProcessor<T> processor) throws NamingException {
		LdapContext ctx = getAuthContext(config, username, password);
		try {
			return (processor.retrieveWithContext(ctx));	
		} finally {
			/** auth context is always opened here, always clean it up here **/
			closeContextQuietly(ctx);	
		}
	}
	
	/**
	 * Invokes an {@link LdapContextProcessor} using an {@link LdapContext} for the 
	 * configured service user.
	 * @param config LDAP configuration
	 * @param processor
	 * @return
	 */
	public static <T> T retrieveWithServiceContext(LdapConfig config, LdapContextProcessor<T> processor) throws NamingException {
		LdapContext ctx = connectAsServiceUser(config);
		try {
			return (processor.retrieveWithContext(ctx));	
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(ctx);	
		}
	}
	
	/**
	 * Invokes an {@link com.gw.peldeza.ldap.LdapSearchProcessor} using an {@link LdapContext} 
	 * for the user specified in the search context configuration.
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @throws NamingException
	 * @throws AuthenticationException
	 */
	public static Map<String, String> searchForStringAttrs(LdapConfig config, String username, String password, LdapSearchProcessor processor) throws NamingException {
		List<SearchResult> results = retrieveWithSearchContext(config, username, password, processor);
		return mapLdapUserAttributes(results);
	}
	
	public static Map<String, List<String>> searchForListAttrs(LdapConfig config, String username, String password, LdapSearchProcessor processor) throws NamingException {
		List<SearchResult> results = retrieveWithSearchContext(config, username, password, processor);
		return mapLdapUserAttributeLists(results);
	}
	
	public static Map<String, List<String>> serviceSearchForListAttrs(LdapConfig config, LdapSearchProcessor processor) throws NamingException {
		List<SearchResult> results = retrieveWithServiceContext(config, processor);
		return mapLdapUserAttributeLists(results);
	}
	
	/**
	 * Searches for the specified attributes for a specific user using that user's credentials
	 * @param config LDAP configuration 
	 * @param username Username to log in with. Authentication is performed using this user. This user
	 * must also match exactly one user in the ldap directory.
	 * @param password
	 * @return
	 * @throws NamingException
	 */
	public static Map<String, String> searchMyUserForStringAttrs(LdapConfig config, String username, String password, String ... attrs) throws NamingException {
		return searchMyUserForStringAttrs(config, false, username, password, attrs);
	}
	
	/**
	 * Searches for the specified attributes for a specific user using that user's credentials
	 * @param config LDAP configuration 
	 * @param useAuthSearchDN true, if we should search beginning with auth search dn, else false to search beginning with search dn.
	 * @param username Username to log in with. Authentication is performed using this user. This user
	 * must also match exactly one user in the ldap directory.
	 * @param password
	 * @return
	 * @throws NamingException
	 */
	public static Map<String, String> searchMyUserForStringAttrs(LdapConfig config, boolean useAuthSearchDN, String username, String password, String ... attrs) throws NamingException {
		LdapSearchProcessor processor = LdapSearchProcessor.getSearchProcessorForUserAttributes(config,useAuthSearchDN,username, attrs);
		return searchForStringAttrs(config, username, password, processor);
	}
	
	/**
	 * Searches for the specified attributes for a specific user using that user's credentials
	 * @param config LDAP configuration 
	 * @param username Username to log in with. Authentication is performed using this user. This user
	 * must also match exactly one user in the ldap directory.
	 * @param password
	 * @return
	 * @throws NamingException
	 */
	public static Map<String, List<String>> searchMyUserForListAttrs(LdapConfig config, String username, String password, String ... attrs) throws NamingException {
		return searchMyUserForListAttrs(config, false, username, password, attrs);
	}
	
	/**
	 * Searches for the specified attributes for a specific user using that user's credentials
	 * @param config LDAP configuration 
	 * @param useAuthSearchDN true, if we should search beginning with auth search dn, else false to search beginning with search dn.
	 * @param username Username to log in with. Authentication is performed using this user. This user
	 * must also match exactly one user in the ldap directory.
	 * @param password
	 * @return
	 * @throws NamingException
	 */
	public static Map<String, List<String>> searchMyUserForListAttrs(LdapConfig config, boolean useAuthSearchDN, String username, String password, String ... attrs) throws NamingException {
		LdapSearchProcessor processor = LdapSearchProcessor.getSearchProcessorForUserAttributes(config,useAuthSearchDN,username, attrs);
		return searchForListAttrs(config, username, password, processor);
	}
	
	/**
	 * Searches for the specified attributes for a specific user using service credentials
	 * @param config LDAP configuration 
	 * @param useAuthSearchDN true, if we should search beginning with auth search dn, else false to search beginning with search dn.
	 * @param username User to look up, matched using the email query.
	 * @return
	 * @throws NamingException
	 */
	public static Map<String, List<String>> searchUserForListAttrs(LdapConfig config, boolean useAuthSearchDN, String username, String ... attrs) throws NamingException {
		LdapSearchProcessor processor = LdapSearchProcessor.getSearchProcessorForUserAttributesWithEmailAsQuery(config,useAuthSearchDN,username, attrs);
		return serviceSearchForListAttrs(config, processor);
	}

	/**
	 * Verify if a username and password are valid LDAP credentials
	 *
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password associated with username
	 * @return true if a valid user in LDAP
	 * @throws AuthenticationException
	 *             Thrown when authentication fails
	 */
	public static boolean isValidUser(LdapConfig config, String username, String password) throws NamingException,
			AuthenticationException {

		LdapContext authContext = null;

		try {
			// Every failure throws instead of returning false, so true is the only value this
			// method returns. Only AuthenticationException is logged here; other NamingExceptions
			// propagate unlogged.
			authContext = getAuthContext(config, username, password);

			// Able to obtain context, so succeeded
			return true;

		} catch (AuthenticationException e) {
			// Auth failure
			LOG.error("Failed to login with username: " + username, e);
			throw e;

		} finally {
			/** auth context is always opened here, always clean it up here **/
			closeContextQuietly(authContext);
		}
	}

	// =======================
	// Helper methods
	// =======================

	/**
	 * log function
	 * 
	 * @param msg
	 */
	private static final void log(String msg) {
		// All messages are logged at debug level, including usernames and DNs.
		LOG.debug(msg);
	}

	/**
	 * Makes a safe Ldap search, which is safest to use when Ldap referral
	 * servers and StartTLS are involved
	 * 
	 * @param ctx Ldap context
	 * @param useStartTls Set to true if connection should use StartTls
	 * @param dn
	 * @param filter
	 * @param params
	 * @param controls
	 * @return
	 * @throws NamingException
	 */
	public static List<SearchResult> safeSearch(LdapContext ctx, boolean useStartTls, String dn, String filter,
			Object[] params, SearchControls controls) throws NamingException {
		try {
			// If config indicates that StartTLS is to be used, negotiate the extended TLS request
			StartTlsResponse tls = null;
			// StartTLS is negotiated before the search, so the search request and its results go
			// over the TLS layer.
			if (useStartTls) {
				tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
				tls.negotiate();
			}

			// Every result is read into this list before returning, so the list stays usable after
			// the caller closes the context.
			List<SearchResult> results = new ArrayList<SearchResult>();

			// Follow referrals
			boolean moreReferrals = true;

			while (moreReferrals) {

				try {
					// The params replace {0}, {1} and so on in the filter, and JNDI escapes them
					// as filter values. The configured filters must use these placeholders.
					NamingEnumeration<SearchResult> resultsEnum = ctx.search(dn, filter, params, controls);

					// Collect the results, up to the count limit
					try {
						while (resultsEnum.hasMore()) {
							results.add(resultsEnum.next());
						}
					} catch (SizeLimitExceededException e) {
						// Reaching the count limit is not an error here: the entries read so far
						// are kept. Callers that set a limit of 1 rely on this to take the first
						// match.
						log("Size limit reached, " + results.size() + " results kept");
					}

					// Referrals processed, so don't do it again!
					resultsEnum.close();
					moreReferrals = false;

				} catch (ReferralException e) {
					// Does the referral manager want us to follow this referral?
					if (!followReferral(e)) {
						// followReferral always returns false, so every referral is skipped.
						// skipReferral returns true while another referral remains, and the search
						// then repeats on that referral's context.
						moreReferrals = e.skipReferral();

						// Should we continue following further referrals?
						// May throw ReferralException if the referral was skipped...
					}

					// Do we got another referral?
					if (moreReferrals) {
						// The next round searches through the referral context. Results from every
						// round are added to the same list.
						ctx = (LdapContext) e.getReferralContext();
					}
				}
			}

			if (tls != null) {
				tls.close(); // Important: close before using ctx again...
			}

			return results;

		} catch (IOException e) {
			// Within this try, only StartTLS negotiation or close throws IOException. It is
			// rethrown as a NamingException subtype, so callers handle a single exception family.
			LOG.error("StartTLS connection failed", e);
			throw new CommunicationException("StartTLS connection failed: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Determines if a referral exception should be followed by this client
	 * NOTE: Placeholder at the moment. This will return false for now.
	 * @param e ReferralException encountered during search
	 * @return
	 */
	private static boolean followReferral(ReferralException e) {

		return false;
	}

	/**
	 * Makes a paged LDAP search. Only usable when the system supports the paged
	 * results control. This method should be called by
	 * {@link #pagedServiceSearch(LdapConfig, String, Object[], int, int)} only
	 * if this condition is met.
	 * 
	 * @param ctx Ldap context
	 * @param useStartTls Set to true if connection should use StartTls
	 * @param dn
	 * @param filter
	 * @param params
	 * @param controls
	 * @param pageSize Number of records per server response
	 * @param limit Maximum number of rows to retrieve
	 * @return Retrieved search results (count may exceed page size)
	 * @throws NamingException
	 */
	private static List<SearchResult> safePagedSearch(LdapContext ctx, boolean useStartTls, String dn, String filter,
			Object[] params, SearchControls controls, int pageSize, int limit) throws NamingException {
		// The paging control set below is critical, so a server without paging support rejects the
		// first search instead of returning unpaged results. When StartTLS is used, it is
		// negotiated first so the paged requests travel over it.
		try {
			// If config indicates that StartTLS is to be used, negotiate the extended TLS request
			StartTlsResponse tls = null;
			if (useStartTls) {
				tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
				tls.negotiate();
			}

			// Set paged results control mode
			ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, Control.CRITICAL) });

			// Initialize results array
			List<SearchResult> results = new ArrayList<SearchResult>(limit);

			// The cookie starts null for the first request. Each round, the server's
			// PagedResultsResponseControl supplies the cookie for the next page. A null cookie
			// means the server has no more entries, and that ends the loop.
			byte[] cookie = null;
			// Counts kept rows across all pages. The inner loop tests it before hasMore, so
			// nothing past limit is read. With pageSize 200 and limit 450, pages return 200 and
			// 200, and then only 50 rows of the third page are kept.
			int totalRows = 0;

			// Do the search
			do {
				// Perform search and add results
				NamingEnumeration<SearchResult> pagedResults = ctx.search(dn, filter, params, controls);

				// TODO: Check for referrals in paging
				while (totalRows < limit && pagedResults.hasMore()) {
					results.add(pagedResults.next());
					totalRows++;
				}

				pagedResults.close();

				// Examine controls from response
				Control[] responseControls = ctx.getResponseControls();
				// Response controls describe the last operation on ctx, so they are read right
				// after this page's search and before anything else runs on the context.
				if (responseControls != null) {

					// Update paging cookie
					boolean cookieFound = false;
					for (int i = 0; i < responseControls.length && !cookieFound; i++) {
						Control control = responseControls[i];
						if (control instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
							// This cookie goes into the request control set at the end of the
							// round, so the next search continues after this page. Without it, the
							// first page would be requested again.
							cookie = prrc.getCookie();
							cookieFound = true;
						}
					}
				}

				// Set search context request controls with correct cookie
				ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
			} while ((cookie != null) && (totalRows < limit));

			if (tls != null) {
				tls.close(); // Important: close before using ctx again...
			}

			return results;

		} catch (IOException e) {
			LOG.error("StartTLS connection failed", e);
			throw new CommunicationException("StartTLS connection failed: " + e.getLocalizedMessage());
		}
	}

	// ------------------
	// Deprecated Services
	// -------------------

	/**
	 * Executes a non-paged Ldap search.
	 * 
	 * @param config LDAP configuration
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param searchAttrs
	 *            The attributes to be searched
	 * @throws NamingException 
	 */
	public static Map<String, String> searchMyAttributes(LdapConfig config, String username, String password,
			String... searchAttrs) throws NamingException {
		// This overload defaults to the auth search DN, whereas searchMyUserForStringAttrs
		// defaults to the search DN.
		return searchMyAttributes(config, true, username, password, searchAttrs);
	}

	/**
	 * Executes a non-paged Ldap search.
	 * 
	 * @param config LDAP configuration
	 * @param useAuthSearchDN
	 *            Auth search DN is used if true. Search DN if false.
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param password Password to log in with. Authentication is performed using this password.
	 * @param searchAttrs
	 *            The attributes to be searched
	 * @throws NamingException 
	 */
	public static Map<String, String> searchMyAttributes(LdapConfig config, boolean useAuthSearchDN, String username,
			String password, String... searchAttrs) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN;
			if (useAuthSearchDN) {
				searchDN = config.getAuthSearchDN();
			} else {
				searchDN = config.getSearchDN();
			}

			searchContext = getSearchContext(config, username, password);
			return searchUserAttribute(config, searchContext, searchDN, username, searchAttrs);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Executes a non-paged Ldap search using the service user.
	 * 
	 * @param config LDAP configuration
	 * @param useAuthSearchDN
	 *            Auth search DN is used if true. Search DN if false.
	 * @param username Username to look up.
	 * @param searchAttrs
	 *            The attributes to be searched
	 * @throws NamingException
	 */
	public static Map<String, String> searchMyAttributes(LdapConfig config, boolean useAuthSearchDN, String username,
			String... searchAttrs) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN;

			if (useAuthSearchDN) {
				searchDN = config.getAuthSearchDN();
			} else {
				searchDN = config.getSearchDN();
			}

			searchContext = connectAsServiceUser(config);
			return searchUserAttribute(config, searchContext, searchDN, username, searchAttrs);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Executes a non-paged Ldap search.
	 * 
	 * @param config LDAP configuration
	 * @param useAuthSearchDN
	 *            Auth search DN is used if true. Search DN if false.
	 * @param username Username to log in with. Authentication is performed using this user.
	 * @param searchUser
	 * @param searchAttrs
	 *            The attributes to be searched
	 * @throws NamingException
	 */
	public static Map<String, String> searchUserAttributes(LdapConfig config, boolean useAuthSearchDN, String username,
			String password, String searchUser, String... searchAttrs) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN;

			if (useAuthSearchDN) {
				searchDN = config.getAuthSearchDN();
			} else {
				searchDN = config.getSearchDN();
			}

			searchContext = getSearchContext(config, username, password);
			return searchUserAttribute(config, searchContext, searchDN, searchUser, searchAttrs);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Executes a non-paged Ldap search using the service user.
	 * 
	 * @param config LDAP configuration
	 * @param useAuthSearchDN
	 *            Auth search DN is used if true. Search DN if false.
	 * @param username User to look up, matched using the email query.
	 * @param searchAttrs
	 *            The attributes to be searched
	 * @throws NamingException
	 */
	public static Map<String, String> searchUserAttributes(LdapConfig config, boolean useAuthSearchDN, String username,
			String... searchAttrs) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN;

			if (useAuthSearchDN) {
				searchDN = config.getAuthSearchDN();
			} else {
				searchDN = config.getSearchDN();
			}

			searchContext = connectAsServiceUser(config);
			return searchUserAttributeForEmail(config, searchContext, searchDN, username, searchAttrs);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Executes a non-paged Ldap search using the service user.
	 * 
	 * @param config LDAP configuration
	 * @param username Search term to look up.
	 * @param maxRows Maximum number of rows to retrieve
	 * @throws NamingException
	 */
	public static List<SearchResult> searchUserAttributes(LdapConfig config, String username, int maxRows,
			String... searchAttrs) throws NamingException {

		LdapContext searchContext = null;
		try {
			searchContext = connectAsServiceUser(config);
			return directorySearchWithContext(config, searchContext, username, maxRows);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	/**
	 * Uses a pre-existing LDAP context to look up attributes for a single
	 * user. This is a helper function for our
	 * {@link #searchMyAttributes(LdapConfig, String, String, String...)} and
	 * related methods.
	 * 
	 * @param config LDAP configuration
	 * @param context Resource. Caller must ensure that this is closed if appropriate
	 *            when all work on it is complete
	 * @param searchDN
	 * @param username
	 *            Username to look up
	 * @return Requested user's attributes
	 * @throws NamingException
	 * @deprecated Use {@link #retrieveWithSearchContext(LdapConfig, String, String, LdapContextProcessor)} instead
	 */
	@Deprecated
	public static Map<String, String> searchUserAttribute(LdapConfig config, LdapContext context, String searchDN,
			String username, String... searchAttrs) throws NamingException {

		// TODO Add attr values to filter?
		String filter = config.getSearchUsernameQuery();
		log("filter :: " + filter);
		log("searchDN :: " + searchDN);

		// Initialize the search controls.
		SearchControls controls = new SearchControls();
		// With a count limit of 1, if the filter matches several entries, safeSearch keeps the
		// first and absorbs the size-limit error.
		controls.setCountLimit(1);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// Perform the search
		log("starting safeSearch");

		// The username is passed as {0} to the configured filter.
		List<SearchResult> answer = safeSearch(context, config.useStartTls(), searchDN, filter,
				new Object[] { username }, controls);

		log("completed safeSearch");

		if (answer.isEmpty()) {
			log("safeSearch returned no results (User '" + username + "' not found)");
			// A missing user is reported as AuthenticationException, which the double bind relies
			// on to fail a login for an unknown user.
			throw new AuthenticationException("User '" + username + "' not found");
		}

		log("safeSearch returned results... PROCESSING");
		return mapLdapUserAttributes(answer, searchAttrs, username);
	}

	/**
	 * Uses a pre-existing LDAP context to look up attributes for a single
	 * user, matched using the email query. This is a helper function for our
	 * {@link #searchUserAttributes(LdapConfig, boolean, String, String...)}
	 * method.
	 * 
	 * @param config LDAP configuration
	 * @param context Resource. Caller must ensure that this is closed if appropriate
	 *            when all work on it is complete
	 * @param searchDN
	 * @param username Username to look up
	 * @return Requested user's attributes
	 * @throws NamingException
	 * @deprecated use {@link #searchForStringAttrs(LdapConfig, String, String, LdapSearchProcessor)}
	 */    
	@Deprecated
	public static Map<String, String> searchUserAttributeForEmail(LdapConfig config, LdapContext context, String searchDN,
			String username, String... searchAttrs) throws NamingException {

		// TODO Add attr values to filter?
		String filter = config.getAuthEmailQuery();
		log("filter :: " + filter);
		log("searchDN :: " + searchDN);

		// Initialize the search controls.
		SearchControls controls = new SearchControls();
		controls.setCountLimit(1);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// Perform the search
		log("starting safeSearch");

		List<SearchResult> answer = safeSearch(context, config.useStartTls(), searchDN, filter,
				new Object[] { username }, controls);

		log("completed safeSearch");

		if (answer.isEmpty()) {
			log("safeSearch returned no results (User '" + username + "' not found)");
			throw new AuthenticationException("User '" + username + "' not found");
		}

		log("safeSearch returned results... PROCESSING");
		return mapLdapUserAttributes(answer, searchAttrs, username);
	}
	
	public static Map<String, List<String>> searchMyAttributesWithArrays(LdapConfig config, String username, String password, String... attributes) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN = config.getSearchDN();
			searchContext = getSearchContext(config, username, password);

			return searchUserAttributeWithArrays(config, searchContext, searchDN, username, attributes);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}
	
	public static Map<String, List<String>> searchMyAttributesWithArrays(LdapConfig config, String username, String... attributes) throws NamingException {

		LdapContext searchContext = null;
		try {
			String searchDN = config.getSearchDN();
			searchContext = connectAsServiceUser(config);

			return searchUserAttributeWithArrays(config, searchContext, searchDN, username, attributes);
		} finally {
			/** service context is always opened here, always clean it up here **/
			closeContextQuietly(searchContext);
		}
	}

	private static Map<String, List<String>> searchUserAttributeWithArrays(LdapConfig config, LdapContext context, String searchDN,
			String username, String... searchAttrs) throws NamingException {

		// TODO Add attr values to filter?
		String filter = config.getSearchUsernameQuery();
		log("filter :: " + filter);
		log("searchDN :: " + searchDN);

		// Initialize the search controls.
		SearchControls controls = new SearchControls();
		// No count limit is set, so every match is fetched, but only the first is mapped.
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		log("starting safeSearch");

		List<SearchResult> answer = safeSearch(context, config.useStartTls(), searchDN, filter,
				new Object[] { username }, controls);

		log("completed safeSearch");

		if (answer.isEmpty()) {
			log("safeSearch returned no results (user '" + username + "' not found)");
			throw new AuthenticationException("user '" + username + "' not found");
		}

		log("safeSearch returned results... PROCESSING");
		return mapLdapUserAttributesToLists(answer, searchAttrs, username);

	}
	
	/**
	 * Parse the search results into a hash map of attribute key-> <b>list of values</b>
	 * @param searchResults
	 * @param searchAttrs
	 * @param userName
	 * @return the map of attributes
	 * @throws NamingException
	 */
	public static Map<String, List<String>> mapLdapUserAttributesToLists(List<SearchResult> searchResults, String[] searchAttrs,
			String userName) throws NamingException {

		// Only the first result is used. Unlike mapLdapUserAttributes, no "dn" entry is added.
		SearchResult sr = searchResults.get(0);

		// TODO - implement configurable DN match attribute, theoretically
		// searchAttrs[0] should be the right one but that's not required per the
		// contract.
		// Alternatively, use sr.getName() to simplify code
		String dn = sr.getNameInNamespace();
		log("dn :: " + dn);

		Attributes attributes = sr.getAttributes();
		if (null == attributes) {
			log("user '" + userName + "' has no attributes");
			throw new InvalidAttributesException("User '" + userName + "' has no attributes");
		}

		Map<String, List<String>> map = new HashMap<String, List<String>>();

		for (String searchAttr : searchAttrs) {

			Attribute dnAttr = attributes.get(searchAttr);

			if (null != dnAttr) {
				
				// if the size is > 1, its a multivalued attribute
				if (dnAttr.size() > 1) {
					NamingEnumeration<?> ne = dnAttr.getAll();
					List<String> attributeList = new ArrayList<String>();

					while (ne.hasMore()) {
						// A non-String value makes this cast throw ClassCastException.
						attributeList.add((String) ne.next());
					}

					if (attributeList.size() > 0) {
						map.put(searchAttr, attributeList);	
					}
				} else {
					String attrValue = (String) dnAttr.get();

					if (null == attrValue || attrValue.trim().isEmpty()) {
						log("user '" + userName + "' has a blank " + searchAttr + " attribute value.");
						throw new InvalidAttributeValueException("user '" + userName + "' has a blank " + searchAttr + " attribute value.");
					}
	
					List<String> str = new ArrayList<String>();
					str.add(attrValue);
	
					map.put(searchAttr, str);
				}
			}
		}

		return map;
	}

	/**
	 * This class is never instantiated; every member is static.
	 */
	private LdapService() {}

}
