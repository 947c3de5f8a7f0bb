/*
 * A jose4j validator, run once a token has been parsed, that checks the application's own claims.
 * The username must be a non-blank string, and the organisation code must be present and equal to
 * the configured one. Returning null signals success. Missing or blank claims raise
 * MalformedClaimException, while a missing setting or a mismatched code raises an unchecked
 * exception.
 */
package com.peldeza.cl.auth.jwt;

import com.peldeza.cl.setting.GeneralSettingManager;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;

/**
 * A custom validator for peldeZa claims
 */
public class CMJwtClaimsValidator implements Validator {

	@Override
	public String validate(JwtContext jwtContext) throws MalformedClaimException {
		JwtClaims claims = jwtContext.getJwtClaims();
		
		validateNotNullOrEmpty(JwtConstants.CMTokenAttributes.Username, claims);
		
		// The cast assumes the org code claim holds a Long value.
		Long orgCode = (Long)validateNotNull(JwtConstants.CMTokenAttributes.OrgCode, claims);
		validateOrgCode(orgCode);
		
		return null; // null means the claims passed validation
	}
	
	protected void validateOrgCode(Long orgCode) {
		String orgCodeParam = GeneralSettingManager.getInstance().getOrgCode();
		if (StringUtils.isBlank(orgCodeParam))
			throw new IllegalStateException("Organisation code must be specified in config");
		// The setting is parsed on each call: with setting "42", claim 42 passes and claim 43
		// throws. A non-numeric setting makes parseLong throw NumberFormatException.
		if (Long.parseLong(orgCodeParam) != orgCode)
			throw new IllegalArgumentException("Organisation code in token " + orgCode + " does not match expected value " + orgCodeParam);
	}
	
	protected String validateNotNullOrEmpty(JwtConstants.CMTokenAttributes attribute, JwtClaims claims) throws MalformedClaimException {
		String value = claims.getStringClaimValue(attribute.getKey());
		// Absent, empty and whitespace-only values are all rejected.
		if (StringUtils.isBlank(value))
			throw new MalformedClaimException("Attribute cannot be blank: " + attribute.getKey());
		
		return value;
	}
	
	protected Object validateNotNull(JwtConstants.CMTokenAttributes attribute, JwtClaims claims) throws MalformedClaimException {
		Object value = claims.getClaimValue(attribute.getKey());
		if (value == null)
			throw new MalformedClaimException("Attribute cannot be null: " + attribute.getKey());
		
		return value;
	}
	
}
