/*
 * Groups the claim keys used when building and checking tokens: the standard registered names and
 * the application's own claims. Each enum constant pairs a display name with the JSON key that
 * code looks up through getKey().
 */
package com.peldeza.cl.auth.jwt;

import org.apache.commons.lang3.StringUtils;

public class JwtConstants {

	/**
	 * The registered claim names defined by the
	 * "JSON Web Token (JWT) Claims" specification
	 */
	public enum Attributes {
		Audience("Audience", "aud"),
		Expiration("Expiration Time", "exp"),
		Issuer("Issuer", "iss"),
		IssuedAt("Issued At", "iat"),
		JwtId("JWT ID", "jti"),
		Subject("Subject", "sub")
		;
		
		private String string;
		private String name;
		private String key;
		
		Attributes(String name, String key) {
			this.name = name;
			this.key = key;
			// toString shows the name followed by the key in brackets, e.g. IssuedAt gives "Issued
			// At (iat)"; a blank key would leave only the name.
			this.string = name + (StringUtils.isNotBlank(key) ? " (" + key + ")" : "");
		}
		
		public String getName() {
			return name;
		}
		
		public String getKey() {
			return key;
		}
		
		public String toString() {
			return string;
		}
		
		
	}
	
	/**
	 * PeldeZa specific claims for the jwt
	 */
	public enum CMTokenAttributes {
		/**
		 * CMJwtClaimsValidator requires this claim to be a non-blank string.
		 */
		Username("Username", "username"),
		Mail("Mail", "mail"),
		FirstName("First Name", "firstName"),
		LastName("Last Name", "lastName"),
		PersonId("Person ID", "cmPersonId"),
		/**
		 * CMJwtClaimsValidator requires this claim and compares it numerically with the configured
		 * organisation code.
		 */
		OrgCode("Organisation Code", "cmOrgCode"), 
		AdditionalAttributes("Additional Attributes", "extraAttrs")
		;
		
		private String string;
		private String name;
		private String key;
		
		CMTokenAttributes(String name, String key) {
			this.name = name;
			this.key = key;
			this.string = name + (StringUtils.isNotBlank(key) ? " (" + key + ")" : "");
		}
		
		public String getName() {
			return name;
		}
		
		public String getKey() {
			return key;
		}
		
		public String toString() {
			return string;
		}
		
	}
	
}
