/*
 * Runs a JDK HttpServer on a random loopback port that records, in order, each request's method,
 * Authorization header, Accept header and body. It answers with a fixed body and whatever status
 * the status field holds. The tests build requests with APIHelper's builder and compare what the
 * server received. They also check that an error status and an empty URL are raised as exceptions.
 */
package com.peldeza.cl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class APIHelperTest {

    private HttpServer server;

    private String url;

    /**
     * One entry per request, in the form method|Authorization|Accept|body; a header that was not
     * sent shows as null.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Read on each request, so a test can change the status before it calls.
     */
    private int status = 200;

    @Before
    public void startPeer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + exchange.getRequestHeaders().getFirst("Accept") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the response goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    @Test
    public void testMethodsCredentialsAndType() throws Exception {
        // When a token is set it takes precedence over username and password: this first request
        // carries a Bearer header, not Basic.
        assertEquals("answer", new APIHelper.APIHelperBuilder(url).setToken("t0ken").setUsername("u").setPassword("p")
                .build().getResponseFromAPI());
        new APIHelper.APIHelperBuilder(url).setMethod("POST").setType("application/xml").setBody("<a/>")
                .setUsername("u").setPassword("p").build().getResponseFromAPI();
        new APIHelper.APIHelperBuilder(url).setMethod("DELETE").build().getResponseFromAPI();

        // Accept defaults to application/json and setType replaces it. Without a token the
        // username and password go out as a Basic header, and a request with no credentials has no
        // Authorization header at all.
        assertEquals("GET|Bearer t0ken|application/json|", received.get(0));
        assertEquals("POST|Basic dTpw|application/xml|<a/>", received.get(1));
        assertEquals("DELETE|null|application/json|", received.get(2));
    }

    @Test
    public void testErrorStatusAndEmptyUrl() throws Exception {
        status = 404;
        try {
            new APIHelper.APIHelperBuilder(url).build().getResponseFromAPI();
            fail("404 accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("404"));
        }
        try {
            // An empty URL is rejected with IllegalArgumentException rather than ending in an I/O
            // error.
            new APIHelper.APIHelperBuilder("").build().getResponseFromAPI();
            fail("empty url accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
