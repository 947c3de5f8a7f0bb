/*
 * Finds a token for a request by checking, in order, the X-CM-Authorization header, a
 * Bearer-scheme Authorization header and the cmAuthToken cookie, and returns the first one found
 * or null. The servlet overload copies every request header into a case-insensitive map and passes
 * it to the map overload, so lookups there ignore header case. A map supplied by the caller is
 * searched with that map's own key matching.
 */
package com.peldeza.cl.auth;

import com.peldeza.cl.util.CookieUtil;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CMTokenExtractor {
	private static final Logger logger = Logger.getLogger(CMTokenExtractor.class);

	private static final String AUTH_SCHEME = "Bearer"; // standard bearerAuth scheme
	private static final String CM_AUTH_TOKEN_COOKIE = "cmAuthToken";
	private static final String CM_AUTH_CUSTOM_HEADER = "X-CM-Authorization";
    
	public static String extract(HttpServletRequest request) {
		CaseInsensitiveMap headerMap = new CaseInsensitiveMap();
		for (Enumeration en = request.getHeaderNames() ; en.hasMoreElements() ;) { 
			String headerName = (String) en.nextElement();
			headerMap.put(headerName, request.getHeader(headerName));
		}
		return extract(headerMap);
	}

	public static String extract(Map<String, String> headers) {
		String token;

		// first attempt to grab the token from the custom header
		token = headers.get(CM_AUTH_CUSTOM_HEADER);
		// Any non-null value wins here, even an empty string, so the later sources are not
		// consulted once this header is present.
		if (token != null)
			return token;
		
		// then attempt to grab the token from standard bearer auth header
		token = getTokenFromAuthHeader(headers.get("Authorization"));
		if (token != null)
			return token;
		
		// then attempt to grab the token from a cookie
		token = getTokenFromCookieHeader(headers.get("Cookie"));
		
		return token;
	}

	private static String getTokenFromAuthHeader(String authHeader) {
		String token = null;

		if (StringUtils.isNotBlank(authHeader)) {
			// Scheme and token must be split by exactly one space: "Bearer abc" gives two parts
			// and yields abc, while "Bearer  abc" (two spaces) gives three parts and yields null.
			String[] schemeTokenArray = authHeader.split(" ");
			if (schemeTokenArray.length == 2 && AUTH_SCHEME.equalsIgnoreCase(schemeTokenArray[0])) {
				token = schemeTokenArray[1];
			}
		}
		
		return token;
	}

	private static String getTokenFromCookieHeader(String cookieHeader) {
		Cookie cookie = CookieUtil.getCookie(cookieHeader, CM_AUTH_TOKEN_COOKIE);
		if (cookie != null && StringUtils.isNotBlank(cookie.getValue())) {
			logger.warn("Token found on cookie and not on Authorization header");
			return cookie.getValue();
		}
		return null;
	}
}
