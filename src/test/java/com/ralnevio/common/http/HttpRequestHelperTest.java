/*
 * Tests HttpRequestHelper's POST and GET against a local HttpServer bound to a free port. /echo
 * answers with the method, the X-Session header and the body; /missing answers 404 with plain
 * text; /refused answers 400 with a JSON body. The cases show how answers map to
 * RequestResponseData: command 0 whenever a response arrived, with the body or an {"error": ...}
 * wrapper for error codes, and command 1 when no connection could be made. The server is started
 * before and stopped after each test.
 */
package com.ralnevio.common.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * The HTTP requests the core asks the application for (sender command 300).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private HttpServer server;
    private String base;

    /**
     * The exact byte length is sent as the content length, and closing the stream completes the
     * exchange.
     */
    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("X-Session") + " " + new String(exchange.getRequestBody().readAllBytes())));
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such document"));
        server.createContext("/refused", exchange -> answer(exchange, 400, "{\"message\": \"no such database\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void answersCarryTheBodyOrTheError() throws JSONException {
        RequestResponseData post = HttpRequestHelper.executePostHttpRequest(base + "/echo", "chip data",
                Collections.singletonMap("X-Session", "7"));
        assertEquals(0, post.command);
        assertEquals("POST 7 chip data", new String(post.getBuffer()));

        RequestResponseData get = HttpRequestHelper.executeGetHttpRequest(base + "/echo");
        assertEquals(0, get.command);
        // GET sends neither the header nor a body, so getFirst gives null and the echo is "GET
        // null ".
        assertEquals("GET null ", new String(get.getBuffer()));

        post = HttpRequestHelper.executePostHttpRequest(base + "/missing", "x");
        assertEquals(0, post.command);
        // POST wraps the 404 text in an error object, but GET gives an empty error text for the
        // same response.
        assertEquals("{\"error\": \"no such document\"}", new String(post.getBuffer()));
        get = HttpRequestHelper.executeGetHttpRequest(base + "/missing");
        assertEquals(0, get.command);
        assertEquals("{\"error\": \"\"}", new String(get.getBuffer()));
        // an error body that is JSON itself comes as the error's text
        post = HttpRequestHelper.executePostHttpRequest(base + "/refused", "x");
        assertEquals("{\"message\": \"no such database\"}", new JSONObject(new String(post.getBuffer())).getString("error"));
    }

    @Test
    public void unreachableServerGivesCommandOne() throws IOException {
        int port;
        // Binding and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/echo";
        assertEquals(1, HttpRequestHelper.executePostHttpRequest(unreachable, "x").command);
        RequestResponseData get = HttpRequestHelper.executeGetHttpRequest(unreachable);
        assertEquals(1, get.command);
        // Even without a connection, GET's buffer begins with the 11 characters {"error": ".
        assertEquals("{\"error\": \"", new String(get.getBuffer()).substring(0, 11));
    }
}
