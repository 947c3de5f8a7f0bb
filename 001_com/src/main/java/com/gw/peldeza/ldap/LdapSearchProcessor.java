/*
 * Holds one prepared user lookup and runs it when given an open context. The two factories fix the
 * base DN and the filter from configuration. retrieveWithContext then builds the search controls
 * and passes everything to LdapService.safeSearch, with the username as the only filter argument
 * and the StartTLS flag alongside.
 */
package com.gw.peldeza.ldap;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * A subtree search for one user, returning the named attributes (all of them when none is named).
 */
public class LdapSearchProcessor implements LdapContextProcessor<List<SearchResult>> {

	private LdapConfig config;
	private String searchDN;
	private String filter;
	private String username;
	private String[] attrs;

	/**
	 * Private so that instances come only from the two factories, which read their values from
	 * config at creation time; useStartTls alone is read again at search time.
	 */
	private LdapSearchProcessor(LdapConfig config, String searchDN, String filter, String username, String[] attrs) {
		this.config = config;
		this.searchDN = searchDN;
		this.filter = filter;
		this.username = username;
		this.attrs = attrs;
	}

	/**
	 * Searches with the username query filter; useAuthSearchDN picks the authentication base DN
	 * instead of the search one.
	 */
	public static LdapSearchProcessor getSearchProcessorForUserAttributes(LdapConfig config, boolean useAuthSearchDN,
			String username, String... attrs) {
		return new LdapSearchProcessor(config, useAuthSearchDN ? config.getAuthSearchDN() : config.getSearchDN(),
				config.getSearchUsernameQuery(), username, attrs);
	}

	/**
	 * Same as the factory above, except that the filter is the email query, so username is matched
	 * through that filter instead.
	 */
	public static LdapSearchProcessor getSearchProcessorForUserAttributesWithEmailAsQuery(LdapConfig config,
			boolean useAuthSearchDN, String username, String... attrs) {
		return new LdapSearchProcessor(config, useAuthSearchDN ? config.getAuthSearchDN() : config.getSearchDN(),
				config.getAuthEmailQuery(), username, attrs);
	}

	@Override
	public List<SearchResult> retrieveWithContext(LdapContext ctx) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// A null returning-attributes array asks JNDI for all attributes, so an empty or missing
		// attrs argument means all of them rather than none.
		controls.setReturningAttributes(attrs == null || attrs.length == 0 ? null : attrs);
		return LdapService.safeSearch(ctx, config.useStartTls(), searchDN, filter, new Object[] { username }, controls);
	}
}
