/*
 * Checks the organisation code claim of a token against the orgCode general configuration value.
 * The configuration manager is fetched from the Spring context on every call.
 */
package com.peldeza.cl.extensions.auth;

import com.peldeza.cl.auth.jwt.CMJwtClaimsValidator;
import com.peldeza.cl.service.configuration.ConfigurationManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class ExtCMJwtClaimsValidator extends CMJwtClaimsValidator {
	private ApplicationContext appContext;
	
	public ExtCMJwtClaimsValidator(ApplicationContext appContext) {
		super();
		this.appContext = appContext;
	}
	
	@Override
	protected void validateOrgCode(Long orgCode) {
		ConfigurationManager confManager = appContext.getBean(ConfigurationManager.class);
		String orgCodeParam = (String) confManager.getGeneralConfguration("orgCode");
		if (StringUtils.isBlank(orgCodeParam)) {
			throw new IllegalStateException("Organisation code must be specified in config");
		}
		// isNumeric accepts only digits, so a value such as -5 or 12a fails here; a digit string
		// too long for a long still reaches parseLong and throws NumberFormatException.
		if (!StringUtils.isNumeric(orgCodeParam)) {
			throw new IllegalStateException("Organisation code must be Number in config");
		}
		
		long expectedOrgCode = Long.parseLong(orgCodeParam);
		// orgCode is unboxed for this comparison, so it must not be null; with a configured value
		// of 42, a token code of 7 throws IllegalArgumentException.
		if ( expectedOrgCode != orgCode) {
			throw new IllegalArgumentException("Organisation code in token " + orgCode + " does not match expected value " + orgCodeParam);
		}
	}
}
