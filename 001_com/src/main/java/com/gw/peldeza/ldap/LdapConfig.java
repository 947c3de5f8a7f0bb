/*
 * Turns raw setting strings from one abstract lookup into typed values for connecting, binding and
 * searching. Subclasses supply only getConfigValue, and every getter calls it again on each call,
 * so nothing is cached here. Booleans and integers are trimmed before parsing, and an unset
 * setting reads as false or 0 rather than failing.
 */
package com.gw.peldeza.ldap;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings that {@link LdapService} connects, binds and searches with, each read through
 * {@link #getConfigValue(LdapProperty)}.
 */
public abstract class LdapConfig {

	/**
	 * Returns the raw text of one setting; getBoolean and getInt accept null from it and read it
	 * as false and 0.
	 */
	public abstract String getConfigValue(LdapProperty property);

	/**
	 * Only "true" in any letter case, after trimming, gives true; null, blank or any other text
	 * such as "yes" or "1" gives false.
	 */
	private boolean getBoolean(LdapProperty property) {
		return Boolean.parseBoolean(StringUtils.trim(getConfigValue(property)));
	}

	/**
	 * Null or blank gives 0 and " 30 " gives 30; text that is not a decimal int throws
	 * NumberFormatException to the caller.
	 */
	private int getInt(LdapProperty property) {
		String value = StringUtils.trim(getConfigValue(property));
		return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
	}

	public String getAuthServerUrl() {
		return getConfigValue(LdapProperty.AUTH_SERVER_URL);
	}

	public boolean isSingleBind() {
		return getBoolean(LdapProperty.AUTH_SINGLE_BIND);
	}

	/**
	 * @return the configured single bind DN pattern with the username in place of {0}
	 */
	public String getAuthSingleBindDN(String username) {
		// The pattern follows MessageFormat rules: "uid={0},ou=people" with "jdoe" gives
		// "uid=jdoe,ou=people". A single quote in the pattern starts a quoted section, so a
		// literal apostrophe must be written twice.
		return MessageFormat.format(getConfigValue(LdapProperty.AUTH_SINGLE_BIND_DN), username);
	}

	public boolean isAuthAnonymous() {
		return getBoolean(LdapProperty.AUTH_ANONYMOUS);
	}

	public String getAuthSecurityPrincipal() {
		return getConfigValue(LdapProperty.AUTH_SECURITY_PRINCIPAL);
	}

	public String getAuthPassword() {
		return getConfigValue(LdapProperty.AUTH_PASSWORD);
	}

	public String getAuthSecurityAuthentication() {
		return getConfigValue(LdapProperty.AUTH_SECURITY_AUTHENTICATION);
	}

	public String getAuthSearchDN() {
		return getConfigValue(LdapProperty.AUTH_SEARCH_DN);
	}

	public String getAuthDNAttribute() {
		return getConfigValue(LdapProperty.AUTH_DN_ATTRIBUTE);
	}

	public String getAuthEmailQuery() {
		return getConfigValue(LdapProperty.AUTH_EMAIL_QUERY);
	}

	public String getSearchServerUrl() {
		return getConfigValue(LdapProperty.SEARCH_SERVER_URL);
	}

	public boolean isSearchAnonymous() {
		return getBoolean(LdapProperty.SEARCH_ANONYMOUS);
	}

	public String getSearchDN() {
		return getConfigValue(LdapProperty.SEARCH_DN);
	}

	public String getSearchUsernameQuery() {
		return getConfigValue(LdapProperty.SEARCH_USERNAME_QUERY);
	}

	public String getSearchFilter1() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_1);
	}

	public String getSearchFilter2() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_2);
	}

	public String getSearchFilter1CustomAll() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_1_CUSTOM_ALL);
	}

	public String getSearchFilter2CustomAll() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_2_CUSTOM_ALL);
	}

	public String getSearchFilter1Custom1() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_1_CUSTOM_1);
	}

	public String getSearchFilter2Custom1() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_2_CUSTOM_1);
	}

	public String getSearchFilter1Custom2() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_1_CUSTOM_2);
	}

	public String getSearchFilter2Custom2() {
		return getConfigValue(LdapProperty.SEARCH_FILTER_2_CUSTOM_2);
	}

	public int getSearchMinLength() {
		return getInt(LdapProperty.SEARCH_MIN_LENGTH);
	}

	public int getSearchMaxResults() {
		return getInt(LdapProperty.SEARCH_MAX_RESULTS);
	}

	/**
	 * Tells an unset timeout apart from an explicit one, since getSocketTimeout reads both blank
	 * and "0" as 0.
	 */
	public boolean hasSocketTimeout() {
		return StringUtils.isNotBlank(getConfigValue(LdapProperty.SOCKET_TIMEOUT));
	}

	public int getSocketTimeout() {
		return getInt(LdapProperty.SOCKET_TIMEOUT);
	}

	public boolean useSSL() {
		return getBoolean(LdapProperty.USE_SSL);
	}

	public String getSSLCertificateStore() {
		return getConfigValue(LdapProperty.SSL_CERTIFICATE_STORE);
	}

	public String getSSLPassword() {
		return getConfigValue(LdapProperty.SSL_PASSWORD);
	}

	public boolean useStartTls() {
		return getBoolean(LdapProperty.USE_START_TLS);
	}

	/**
	 * Builds a new processor on each call from the current referral setting; a blank setting
	 * leaves the context's referral handling unchanged.
	 */
	public ReferralProcessor getReferralProcessor() {
		return new ReferralProcessor(getConfigValue(LdapProperty.REFERRAL));
	}
}
