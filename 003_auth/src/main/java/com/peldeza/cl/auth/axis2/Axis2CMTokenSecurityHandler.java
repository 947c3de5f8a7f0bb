package com.peldeza.cl.auth.axis2;

import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.TokenValidationService;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.auth.user.CMAuthenticatedUserInfoGenerator;
import com.peldeza.cl.util.ThreadLocalHandler;
import com.peldeza.cl.util.ThreadLocalWrapper;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jose4j.jwt.JwtClaims;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates the token stored by the transport handler and publishes the resulting user info in a
 * thread local. It always returns CONTINUE, so a missing or invalid token only leaves the user
 * info null and callers must check Axis2CMAuthUtil.
 */
public class Axis2CMTokenSecurityHandler extends Axis2AbstractAutowiredCMHandler {
	private static final Logger logger = Logger.getLogger(Axis2CMTokenSecurityHandler.class);
	
	public static final String CM_AUTH_USER_INFO_THREADLOCAL = "cmAuthUserInfoThreadLocal";
	private static final ThreadLocalWrapper<AuthenticatedUserInfo> cmAuthUserInfoThreadLocal = ThreadLocalHandler.register(Axis2CMTokenSecurityHandler.class, CM_AUTH_USER_INFO_THREADLOCAL, true);
	
	@Autowired
	private TokenValidationService tokenValidationService;

	@Override
	protected InvocationResponse doInvoke(MessageContext msgContext) throws AxisFault {
		InvocationResponse result = Handler.InvocationResponse.CONTINUE;
		
		try {
			// reset the authenticated user info of this thread
    		cmAuthUserInfoThreadLocal.set(null);
			
			String operationName = getOperationName(msgContext);
			// refreshConfiguration is let through without validating the token
			if (!"refreshConfiguration".equals(operationName)) {
				String token = Axis2CMAuthUtil.getToken();
				silentValidateToken(token);
			}
		} catch (Throwable t) {
    		// Keeps the user info null after any failure, including one from getOperationName.
    		cmAuthUserInfoThreadLocal.set(null);
    		logger.error("Unexpected error encountered: " + t.getMessage(), t);
		}
		
		return result;
	}
	
	/**
	 * Validate the token, logging any validation error instead of throwing it.
	 * 
	 * @param	token
	 * 			the string that represents the JWT token
	 * @return	an instance of JwtClaims returned by the JWT consumer, or null if the token is blank or invalid
	 */
	private JwtClaims silentValidateToken(String token) {
		JwtClaims jwtClaims = null;
		
		if (StringUtils.isNotBlank(token)) {
			try {
				jwtClaims = validateToken(token);
			} catch (Throwable t) {
				logger.error(t, t);
				// Makes sure no user info is published when validation or conversion fails.
				cmAuthUserInfoThreadLocal.set(null);
			}
		}
		
		return jwtClaims;
	}
	
	/**
	 * User info is stored only after both the signature check and the conversion succeed.
	 */
	private JwtClaims validateToken(String token) throws TokenValidationException {	
		JwtClaims jwtClaims = tokenValidationService.validateToken(token).getJwtClaims();
		
		//convert the claims to AuthenticatedUserInfo object and place it in thread local variable
		AuthenticatedUserInfo authenticatedUserInfo = new CMAuthenticatedUserInfoGenerator().generate(jwtClaims);
		cmAuthUserInfoThreadLocal.set(authenticatedUserInfo);
		
		return jwtClaims;
	}
	
	private String getOperationName(MessageContext msgContext) {
		// A null operation context throws here. That error is caught in doInvoke, which leaves the
		// user unset.
		AxisOperation axisOperation = msgContext.getOperationContext().getAxisOperation();
		String operationName = null;
		
		if (axisOperation != null && axisOperation.getName() != null) {
			// Converts the local part so it can be compared with Java-style operation names such
			// as refreshConfiguration.
			operationName = JavaUtils.xmlNameToJavaIdentifier(axisOperation.getName().getLocalPart());
		}
		
		return operationName;
	}
}
