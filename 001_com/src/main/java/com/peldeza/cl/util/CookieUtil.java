/*
 * Reads, creates and expires servlet cookies. parseCookies and the header-based getCookie turn a
 * raw Cookie header into a name-keyed map through java.net.HttpCookie. The request and array based
 * getCookie and getCookies filter by name and by optional domain and path patterns, then sort the
 * matches so the most specific comes first. The create and delete overloads all feed into their
 * fullest form, passing null for any domain, path or expiry not given.
 */
package com.peldeza.cl.util;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CookieUtil {
    /**
     * Wildcard allowed at the start or end of a domain or path pattern; see simplePatternMatches.
     */
    private static final String MATCH_ANY = "*";

    /**
     * The first value wins for a repeated name; returns null when the header is blank, the name is
     * null or the name is not present.
     */
    public static Cookie getCookie(String cookieHeader, String name) {
        Map<String, Cookie> cookies = parseCookies(cookieHeader, false);
        if (name != null && cookies != null && cookies.containsKey(name)) {
            return cookies.get(name);
        } else {
            return null;
        }
    }

    /**
     * Each ";" part is parsed on its own. With reversePrecendence false the first value of a
     * repeated name is kept, and true lets the last overwrite it: "a=1; a=2" gives a=1 or a=2. A
     * blank header returns null, not an empty map.
     */
    public static Map<String, Cookie> parseCookies(String cookieHeader, boolean reversePrecendence) {
        if (StringUtils.isBlank(cookieHeader)) {
            return null;
        }
        List<HttpCookie> cookies = new ArrayList<>();
        for (String cookieString : cookieHeader.split(";")) {
            if (StringUtils.isNotBlank(cookieString)) {
                try {
                    cookies.addAll(HttpCookie.parse(cookieString.trim()));
                } catch (IllegalArgumentException e) {
                    // a malformed or reserved-named pair is skipped, the others are kept
                }
            }
        }
        Map<String, Cookie> cookieMap = new LinkedHashMap<>(cookies.size());
        for (HttpCookie cookie : cookies) {
            if (cookieMap.containsKey(cookie.getName()) && !reversePrecendence) {
                continue;
            }
            // Only name and value reach the servlet Cookie; any other attributes in the pair are
            // dropped.
            cookieMap.put(cookie.getName(), new Cookie(cookie.getName(), cookie.getValue()));
        }
        return cookieMap;
    }

    public static Cookie createHttpOnlyCookie(String name, String value) {
        return createHttpOnlyCookie(name, value, null);
    }

    public static Cookie createHttpOnlyCookie(String name, String value, String domain) {
        return createHttpOnlyCookie(name, value, domain, null, null);
    }

    public static Cookie createHttpOnlyCookie(String name, String value, int expiry) {
        return createHttpOnlyCookie(name, value, null, null, expiry);
    }

    public static Cookie createHttpOnlyCookie(String name, String value, String domain, String path, Integer expiry) {
        return createCookie(name, value, domain, path, expiry, true);
    }

    public static Cookie createCookie(String name, String value) {
        return createCookie(name, value, null);
    }

    public static Cookie createCookie(String name, String value, String domain) {
        return createCookie(name, value, domain, null, null);
    }

    public static Cookie createCookie(String name, String value, int expiry) {
        return createCookie(name, value, null, null, expiry);
    }

    public static Cookie createCookie(String name, String value, String domain, String path, Integer expiry) {
        return createCookie(name, value, domain, path, expiry, false);
    }

    /**
     * Domain and path are set only when not blank, and max age only when expiry is given;
     * otherwise the Cookie keeps its defaults, such as max age -1, which means a session cookie.
     */
    public static Cookie createCookie(String name, String value, String domain, String path, Integer expiry,
            boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        if (StringUtils.isNotBlank(domain)) {
            cookie.setDomain(domain);
        }
        if (StringUtils.isNotBlank(path)) {
            cookie.setPath(path);
        }
        if (expiry != null) {
            cookie.setMaxAge(expiry);
        }
        cookie.setHttpOnly(httpOnly);
        return cookie;
    }

    public static void deleteCookies(HttpServletRequest request, HttpServletResponse response, String name) {
        deleteCookies(request, response, name, null);
    }

    public static void deleteCookies(HttpServletRequest request, HttpServletResponse response, String name, String domain) {
        deleteCookies(request, response, name, domain, null);
    }

    public static void deleteCookies(HttpServletRequest request, HttpServletResponse response, String name,
            String domain, String path) {
        // When the request has no cookies or none match, getCookies returns null and nothing is
        // deleted.
        deleteCookies(getCookies(request.getCookies(), name, domain, path), response);
    }

    /**
     * Expects a non-null array; Arrays.asList on a null array throws NullPointerException.
     */
    public static void deleteCookies(Cookie[] cookies, HttpServletResponse response) {
        deleteCookies(Arrays.asList(cookies), response);
    }

    public static void deleteCookies(List<Cookie> cookies, HttpServletResponse response) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Max age 0 tells the client to drop the cookie once the response adds it back.
                cookie.setMaxAge(0);
                response.addCookie(cookie);
            }
        }
    }

    public static Cookie getCookie(HttpServletRequest request, String name) {
        return getCookie(request.getCookies(), name, null, null);
    }

    public static Cookie getCookie(HttpServletRequest request, String name, String domain) {
        return getCookie(request.getCookies(), name, domain, null);
    }

    public static Cookie getCookie(HttpServletRequest request, String name, String domain, String path) {
        return getCookie(request.getCookies(), name, domain, path);
    }

    /**
     * Returns the first of the sorted matches, which is the most specific domain and path, or null
     * when none match.
     */
    public static Cookie getCookie(Cookie[] cookies, String name, String domain, String path) {
        List<Cookie> cookieList = getCookies(cookies, name, domain, path);
        return CollectionUtils.isNotEmpty(cookieList) ? cookieList.get(0) : null;
    }

    public static List<Cookie> getCookies(Cookie[] cookies, String name) {
        return getCookies(cookies, name, null);
    }

    public static List<Cookie> getCookies(Cookie[] cookies, String name, String domain) {
        return getCookies(cookies, name, domain, null);
    }

    /**
     * Returns null when the array is null or empty, but an empty list when cookies exist and none
     * match. A blank domain or path skips that filter.
     */
    public static List<Cookie> getCookies(Cookie[] cookies, String name, String domain, String path) {
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        List<Cookie> cookieList = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            if (StringUtils.equals(cookie.getName(), name)
                    && (StringUtils.isBlank(domain) || simplePatternMatches(domain, cookie.getDomain()))
                    && (StringUtils.isBlank(path) || simplePatternMatches(path, cookie.getPath()))) {
                cookieList.add(cookie);
            }
        }

        Collections.sort(cookieList, COOKIE_DOMAIN_PATH_COMPARATOR);
        return cookieList;
    }

    private static boolean simplePatternMatches(String pattern, String str) {
        if (str == null) {
            return false;
        }
        if (pattern.startsWith(MATCH_ANY)) {
            return str.endsWith(pattern.substring(1, pattern.length()));
        } else if (pattern.endsWith(MATCH_ANY)) {
            return str.startsWith(pattern.substring(0, pattern.length() - 1));
        } else {
            return StringUtils.equals(pattern, str);
        }
    }

    private static final Comparator<Cookie> COOKIE_DOMAIN_PATH_COMPARATOR = new Comparator<Cookie>() {
        @Override
        public int compare(Cookie o1, Cookie o2) {
            String domainPath1 = StringUtils.defaultString(o1.getDomain()) + StringUtils.defaultString(o1.getPath());
            String domainPath2 = StringUtils.defaultString(o2.getDomain()) + StringUtils.defaultString(o2.getPath());
            if (o1.getDomain() != null && o2.getDomain() != null) {
                if (o1.getDomain().equals(o2.getDomain())) {
                    int pathLength1 = StringUtils.length(o1.getPath());
                    int pathLength2 = StringUtils.length(o2.getPath());
                    if (pathLength1 != pathLength2) {
                        return (pathLength1 > pathLength2) ? -1 : 1;
                    }
                } else {
                    if (o1.getDomain().indexOf(o2.getDomain()) > -1) {
                        return -1;
                    }
                    if (o2.getDomain().indexOf(o1.getDomain()) > -1) {
                        return 1;
                    }
                }
            }
            if (domainPath1.length() != domainPath2.length()) {
                return (domainPath1.length() > domainPath2.length()) ? -1 : 1;
            }
            return domainPath1.compareTo(domainPath2);
        }
    };
}
