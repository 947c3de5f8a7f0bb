/*
 * Lists every setting an LdapConfig can be asked for and pairs each constant with the key it is
 * stored under. Implementations of getConfigValue can look that key up through getJsonProperty.
 */
package com.gw.peldeza.ldap;

/**
 * The settings of an {@link LdapConfig}, each with its key in loginConfiguration.json.
 */
public enum LdapProperty {
	AUTH_SERVER_URL("authServerUrl"),
	AUTH_SINGLE_BIND("authSingleBind"),
	AUTH_SINGLE_BIND_DN("authSingleBindDN"),
	AUTH_ANONYMOUS("authAnonymous"),
	AUTH_SECURITY_PRINCIPAL("authSecurityPrincipal"),
	AUTH_PASSWORD("authPassword"),
	AUTH_SECURITY_AUTHENTICATION("authSecurityAuthentication"),
	AUTH_SEARCH_DN("authSearchDN"),
	AUTH_DN_ATTRIBUTE("authDNAttribute"),
	AUTH_EMAIL_QUERY("authEmailQuery"),
	SEARCH_SERVER_URL("searchServerUrl"),
	SEARCH_ANONYMOUS("searchAnonymous"),
	SEARCH_DN("searchDN"),
	SEARCH_USERNAME_QUERY("searchUsernameQuery"),
	SEARCH_FILTER_1("searchFilter1"),
	SEARCH_FILTER_2("searchFilter2"),
	SEARCH_FILTER_1_CUSTOM_ALL("searchFilter1CustomAll"),
	SEARCH_FILTER_2_CUSTOM_ALL("searchFilter2CustomAll"),
	SEARCH_FILTER_1_CUSTOM_1("searchFilter1Custom1"),
	SEARCH_FILTER_2_CUSTOM_1("searchFilter2Custom1"),
	SEARCH_FILTER_1_CUSTOM_2("searchFilter1Custom2"),
	SEARCH_FILTER_2_CUSTOM_2("searchFilter2Custom2"),
	SEARCH_MIN_LENGTH("searchMinLength"),
	SEARCH_MAX_RESULTS("searchMaxResults"),
	SOCKET_TIMEOUT("socketTimeout"),
	USE_SSL("useSSL"),
	SSL_CERTIFICATE_STORE("sslCertificateStore"),
	SSL_PASSWORD("sslPassword"),
	USE_START_TLS("useStartTls"),
	REFERRAL("referral");

	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private String jsonProperty;

	LdapProperty(String jsonProperty) {
		this.jsonProperty = jsonProperty;
	}

	/**
	 * Returns the key exactly as written in the constant list, for example "searchMinLength" for
	 * SEARCH_MIN_LENGTH.
	 */
	public String getJsonProperty() {
		return jsonProperty;
	}
}
