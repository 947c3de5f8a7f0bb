/*
 * Starts a JDK HTTP server on a free local port that records each request's method and its
 * Authorization and Accept headers and answers with a fixed JSON body. Against that server it
 * checks what ConnectionUtil's GET and POST helpers send and what they return.
 */
package com.peldeza.cl.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ConnectionUtilTest {

    private HttpServer server;

    private String url;

    private final List<String> received = new ArrayList<>();

    @Before
    public void startPeer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst returns null for an absent header, which string concatenation records as
            // the text null.
            received.add(exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Sending the exact length before the body lets the client read the whole answer
            // without chunked encoding.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The port was chosen at bind time, so it is read back from the server's address.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    @Test
    public void testGetAndPost() {
        // The credentials string goes out as a Basic Authorization header, and the GET asks for
        // JSON.
        ResponseEntity<String> response = ConnectionUtil.callGetURL(url, "user:password");
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals("{\"ok\":true}", response.getBody());
        // A null credentials argument means no Authorization header is sent, and the given media
        // type arrives as the Accept header.
        ConnectionUtil.callPostURL(url, null, "application/xml");

        assertEquals("GET|Basic dXNlcjpwYXNzd29yZA==|application/json", received.get(0));
        assertEquals("POST|null|application/xml", received.get(1));
    }
}
