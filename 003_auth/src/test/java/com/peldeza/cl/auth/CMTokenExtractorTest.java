/*
 * Checks where the token extractor looks and in which order. The x-cm-authorization header comes
 * first, then a Bearer Authorization header, then the cmAuthToken cookie read from the raw Cookie
 * header.
 */
package com.peldeza.cl.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CMTokenExtractorTest {

    @Test
    public void testHeaderThenBearerThenCookie() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Cookie", "cmAuthToken=fromCookie");
        assertEquals("fromCookie", CMTokenExtractor.extract(request));

        // A Basic Authorization header does not carry a token, so the cookie still wins.
        request.addHeader("Authorization", "Basic dXNlcjpwYXNz");
        assertEquals("fromCookie", CMTokenExtractor.extract(request));

        request.removeHeader("Authorization");
        request.addHeader("Authorization", "Bearer fromBearer");
        assertEquals("fromBearer", CMTokenExtractor.extract(request));

        // Once the custom header is present, it beats the Bearer token.
        request.addHeader("x-cm-authorization", "fromCustomHeader");
        assertEquals("fromCustomHeader", CMTokenExtractor.extract(request));
    }

    @Test
    public void testTokenCookieAfterOtherCookies() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The token cookie is found among other cookies in one header, and a header without it
        // gives null.
        request.addHeader("Cookie", "JSESSIONID=abc; cmAuthToken=second; other=3");
        assertEquals("second", CMTokenExtractor.extract(request));

        request = new MockHttpServletRequest();
        request.addHeader("Cookie", "JSESSIONID=abc");
        assertNull(CMTokenExtractor.extract(request));
    }
}
