/*
 * Checks the cookie helpers against Spring's servlet request and response objects. Created cookies
 * should carry the given attributes, or the servlet defaults when none are given. Lookups with
 * wildcard domain and path patterns should pick the most specific match, and deletion should write
 * expiring copies to the response.
 */
package com.peldeza.cl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieUtilTest {

    @Test
    public void testCreateCookies() {
        // The five-argument form sets domain, path, max age in seconds and the HttpOnly flag. The
        // two-argument form below keeps the servlet defaults, where a max age of -1 means the
        // cookie lasts only for the browser session.
        Cookie httpOnly = CookieUtil.createHttpOnlyCookie("a", "1", "example.com", "/app", 60);
        assertTrue(httpOnly.isHttpOnly());
        assertEquals("example.com", httpOnly.getDomain());
        assertEquals("/app", httpOnly.getPath());
        assertEquals(60, httpOnly.getMaxAge());

        Cookie plain = CookieUtil.createCookie("b", "2");
        assertFalse(plain.isHttpOnly());
        assertNull(plain.getDomain());
        assertEquals(-1, plain.getMaxAge());
    }

    @Test
    public void testGetMostSpecificMatchAndDelete() {
        // Four cookies share the name n but differ in domain or path. They are added out of order,
        // so a lookup can't rely on request order.
        Cookie app = CookieUtil.createCookie("n", "app", "www.example.com", "/app", null);
        Cookie sub = CookieUtil.createCookie("n", "sub", "www.example.com", "/app/sub", null);
        Cookie parent = CookieUtil.createCookie("n", "parent", "example.com", "/app", null);
        Cookie other = CookieUtil.createCookie("n", "other", "other.org", "/app", null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(app, parent, other, sub);

        assertEquals("sub", CookieUtil.getCookie(request, "n", "*example.com", "/app*").getValue());
        assertEquals("app", CookieUtil.getCookie(request, "n", "www.*", "/app").getValue());
        // getCookies returns every domain match, three here, not only the best one.
        assertEquals(3, CookieUtil.getCookies(request.getCookies(), "n", "*example.com").size());
        assertNull(CookieUtil.getCookie(request, "n", "*.net"));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // Only cookies on the named domain are deleted: one copy goes back with max age 0, which
        // tells the browser to drop it.
        CookieUtil.deleteCookies(request, response, "n", "other.org");
        assertEquals(1, response.getCookies().length);
        assertEquals("other", response.getCookies()[0].getValue());
        assertEquals(0, response.getCookies()[0].getMaxAge());
    }
}
