package com.gw.peldeza.ldap;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * Work done with an open {@link LdapContext}, which the caller closes afterwards.
 */
public interface LdapContextProcessor<T> {

	T retrieveWithContext(LdapContext ctx) throws NamingException;
}
