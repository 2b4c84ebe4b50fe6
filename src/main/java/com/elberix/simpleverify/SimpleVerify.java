/*
 * Sends a form token to a remote siteverify API and turns the JSON reply into a VerifyResult. Each
 * constructor trims the endpoint and builds one HttpClient whose connect timeout matches the
 * per-request timeout. verify checks the token locally first and only posts tokens of 1 to 1024
 * characters, as a form body holding the secret, the token and an optional remoteip. Send failures
 * and replies that don't parse to a JSON object raise SimpleVerifyException, while local
 * rejections and the server's verdict both return a VerifyResult.
 */
package com.elberix.simpleverify;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Java SDK entry point for simple-verify.
 *
 * <pre>
 * var verifier = new SimpleVerify(secret);
 * var result = verifier.verify(formToken, req.getRemoteAddr());
 * if (result.success) { ... }
 * </pre>
 *
 * Uses the JDK {@link java.net.http.HttpClient} — no external deps.
 */
public final class SimpleVerify {

    public static final String DEFAULT_ENDPOINT = "https://verify-api.example";
    /**
     * Longer tokens are rejected locally with invalid-input-response and never sent.
     */
    private static final int MAX_TOKEN_LEN = 1024;

    private final String secret;
    private final String endpoint;
    private final Duration timeout;
    private final HttpClient http;

    public SimpleVerify(String secret) {
        // Two seconds applies both to connecting and to each request.
        this(secret, DEFAULT_ENDPOINT, Duration.ofSeconds(2));
    }

    public SimpleVerify(String secret, String endpoint) {
        this(secret, endpoint, Duration.ofSeconds(2));
    }

    public SimpleVerify(String secret, String endpoint, Duration timeout) {
        // A missing secret fails at construction rather than on every verify call.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("secret is required");
        }
        this.secret = secret;
        this.endpoint = endpoint.replaceAll("/+$", "");
        this.timeout = timeout;
        // This client is reused by every verify call on the instance.
        this.http = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /** Verifies a token with no requester IP. Never throws for bad input — inspect {@code success}. */
    public VerifyResult verify(String token) throws SimpleVerifyException {
        return verify(token, null);
    }

    @SuppressWarnings("unchecked")
    public VerifyResult verify(String token, String remoteIp) throws SimpleVerifyException {
        // Null and empty tokens are answered without any network call.
        if (token == null || token.isEmpty()) {
            return VerifyResult.rejected("missing-input-response");
        }
        // Length counts UTF-16 chars: 1024 passes, 1025 is rejected.
        if (token.length() > MAX_TOKEN_LEN) {
            return VerifyResult.rejected("invalid-input-response");
        }

        StringBuilder body = new StringBuilder();
        // Each value is URL-encoded so an & or = inside the secret or token cannot split the form
        // fields.
        body.append("secret=").append(enc(secret)).append("&response=").append(enc(token));
        // The remoteip field is left out entirely when null or empty.
        if (remoteIp != null && !remoteIp.isEmpty()) {
            body.append("&remoteip=").append(enc(remoteIp));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint + "/api/siteverify"))
                .timeout(timeout)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        String raw;
        try {
            raw = http.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Any send failure, including a timeout, becomes the checked exception.
            throw new SimpleVerifyException("simple-verify unreachable: " + e, e);
        }

        Object parsed;
        try {
            parsed = MiniJson.parse(raw);
        } catch (RuntimeException e) {
            throw new SimpleVerifyException("simple-verify bad response: " + e, e);
        }
        // Valid JSON that is not an object, such as an array or number, is also a bad response.
        if (!(parsed instanceof Map)) {
            throw new SimpleVerifyException("simple-verify bad response: not an object", null);
        }
        return VerifyResult.fromJson((Map<String, Object>) parsed);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        // Anything that is not a List, including null, gives an empty immutable list, so callers
        // can loop over absent fields directly.
        return o instanceof List ? (List<Object>) o : List.of();
    }
}
