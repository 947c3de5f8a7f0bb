/*
 * Reads the per-thread values that the Axis2 handlers register: the raw token from the transport
 * handler and the user info from the security handler. A request counts as token-authenticated
 * only when the token is non-blank and user info is present.
 */
package com.peldeza.cl.auth.axis2;

import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.util.ThreadLocalHandler;

import org.apache.commons.lang3.StringUtils;

public class Axis2CMAuthUtil {
	public static String getToken() {
		return ThreadLocalHandler.get(Axis2CMTokenTransportHandler.class, Axis2CMTokenTransportHandler.CM_TOKEN_THREADLOCAL, String.class);
	}
	
	public static AuthenticatedUserInfo getAuthenticatedUserInfo() {
		return ThreadLocalHandler.get(Axis2CMTokenSecurityHandler.class, Axis2CMTokenSecurityHandler.CM_AUTH_USER_INFO_THREADLOCAL, AuthenticatedUserInfo.class);
	}
	
	public static boolean hasToken() {
		return StringUtils.isNotBlank(getToken());
	}
	
	public static boolean isTokenAuthenticated() {
		return hasToken() && getAuthenticatedUserInfo() != null;
	}
}
