package com.gw.peldeza.ldap;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets how a context handles referrals: "follow", "ignore" or "throw" ({@link Context#REFERRAL}).
 */
public class ReferralProcessor {

	private String referral;

	public ReferralProcessor(String referral) {
		this.referral = referral;
	}

	public void addToContext(LdapContext ctx) throws NamingException {
		if (StringUtils.isNotBlank(referral)) {
			ctx.addToEnvironment(Context.REFERRAL, referral.trim());
		}
	}
}
