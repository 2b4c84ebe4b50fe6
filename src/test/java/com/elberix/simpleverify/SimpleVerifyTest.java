/*
 * Tests SimpleVerify and MiniJson. Before each test an HTTP server on a free loopback port records
 * every request as one "METHOD URI CONTENT-TYPE BODY" line and answers 200 with whatever reply
 * holds at that moment, so tests set reply before calling verify; it is stopped after each test.
 * The last two tests call MiniJson.parse directly and never touch the server.
 */
package com.elberix.simpleverify;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

final class SimpleVerifyTest {

    private final List<String> requests = new ArrayList<>();
    /**
     * Default reply for tests that only inspect the request.
     */
    private String reply = "{}";
    private HttpServer server;
    private String endpoint;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; endpoint is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] out = reply.getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void verifiesTokenAndReadsEveryField() throws Exception {
        reply = "{\"success\":true,\"score\":90.9,\"hostname\":\"h\",\"challenge_ts\":\"ts\","
                + "\"error-codes\":[\"a\",\"b\"],\"debug\":true}";
        // The space in the secret becomes '+', and the '&' and '=' in the token become %26 and
        // %3D, so the token cannot add a second form field.
        VerifyResult r = new SimpleVerify("s e", endpoint).verify("t&response=x", "10.0.0.1");
        assertEquals(List.of("POST /api/siteverify application/x-www-form-urlencoded "
                + "secret=s+e&response=t%26response%3Dx&remoteip=10.0.0.1"), requests);
        // The expected text shows the score 90.9 printed as 90.
        assertEquals("VerifyResult{success=true, score=90, hostname='h', challengeTs='ts', errorCodes=[a, b], "
                + "debug=true}", r.toString());
    }

    @Test
    void verifiesWithoutIpReadingMistypedFieldsAsEmpty() throws Exception {
        // Every field has the wrong JSON type and challenge_ts is absent; the expected result
        // falls back to false, 0, empty strings and an empty list.
        reply = "{\"success\":\"true\",\"score\":\"9\",\"hostname\":1,\"error-codes\":\"x\",\"debug\":1}";
        SimpleVerify v = new SimpleVerify("s", endpoint);
        VerifyResult r = v.verify("tok");
        // An empty remote IP must produce the same request as none, with no remoteip field.
        v.verify("tok", "");
        assertTrue(requests.get(0).endsWith(" secret=s&response=tok"));
        assertEquals(requests.get(0), requests.get(1));
        assertEquals("VerifyResult{success=false, score=0, hostname='', challengeTs='', errorCodes=[], debug=false}",
                r.toString());
    }

    @Test
    void rejectsBadTokensWithoutRequest() throws Exception {
        SimpleVerify v = new SimpleVerify("s", endpoint);
        assertEquals(List.of("missing-input-response"), v.verify(null).errorCodes);
        assertEquals(List.of("missing-input-response"), v.verify("").errorCodes);
        // 1025 characters are refused locally while 1024 below are sent, so the limit is 1024;
        // none of the three refused tokens reaches the server.
        assertEquals(List.of("invalid-input-response"), v.verify("x".repeat(1025)).errorCodes);
        assertTrue(requests.isEmpty());
        v.verify("x".repeat(1024));
        assertEquals(1, requests.size());
    }

    @Test
    void reportsBadRepliesAndUnreachableService() {
        SimpleVerify v = new SimpleVerify("s", endpoint);
        reply = "<html>";
        assertTrue(assertThrows(SimpleVerifyException.class, () -> v.verify("t")).getMessage()
                .startsWith("simple-verify bad response: "));
        // Valid JSON that is not an object is still a bad response.
        reply = "[1]";
        assertEquals("simple-verify bad response: not an object",
                assertThrows(SimpleVerifyException.class, () -> v.verify("t")).getMessage());
        // With the server stopped the connection fails, which is reported as unreachable.
        server.stop(0);
        assertTrue(assertThrows(SimpleVerifyException.class, () -> v.verify("t")).getMessage()
                .startsWith("simple-verify unreachable: "));
    }

    @Test
    void requiresSecretAndDropsTrailingSlashes() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new SimpleVerify(null));
        assertThrows(IllegalArgumentException.class, () -> new SimpleVerify("", endpoint));
        // Both trailing slashes are dropped, so the path is exactly /api/siteverify.
        new SimpleVerify("s", endpoint + "//").verify("t");
        assertTrue(requests.get(0).startsWith("POST /api/siteverify "));
    }

    @Test
    void parsesNestingAndEscapesInOrder() {
        // Keys keep source order (z before a), whole numbers print as doubles (1.0), and every
        // escape is decoded.
        assertEquals("{z=[1.0, {b=null}, []], a={}, s=\"\\/\b\f\n\r\t\u00e9, n=-150.0, f=false}",
                MiniJson.parse(" {\"z\":[1,{\"b\":null},[]],\"a\":{},"
                        + "\"s\":\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\",\"n\":-1.5e2,\"f\":false} ").toString());
    }

    @Test
    void rejectsMalformedJson() {
        // The inputs, in order, hit an empty text, trailing text, an unterminated string, a
        // missing '}', a missing ']', a comma with no value after it, an unquoted key, a partial
        // literal and an unknown escape.
        for (String bad : new String[] {"", "{} x", "\"abc", "{\"a\":1", "[1", "[1,]", "{a:1}", "tru", "\"\\x\""}) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
        }
    }
}
