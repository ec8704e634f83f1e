/*
 * Wraps one HttpURLConnection per builder: post or get opens it, headers and send set up and write
 * the request, success and bytes read the status and body, and disconnect releases it. Headers
 * must be set before send, because the connection is made once output or the response is touched.
 * Every IOException is rethrown unchecked, so calls chain without try blocks.
 */
package com.ralnevio.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A thin builder over HttpURLConnection. Connection failures surface as HttpRequestException.
 */
public class HttpRequestBuilder {

    public static class HttpRequestException extends RuntimeException {
        HttpRequestException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final HttpURLConnection connection;

    private HttpRequestBuilder(String url, String method) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static HttpRequestBuilder post(String url) {
        return new HttpRequestBuilder(url, "POST");
    }

    public static HttpRequestBuilder get(String url) {
        return new HttpRequestBuilder(url, "GET");
    }

    /**
     * A null map is ignored; a later value replaces an earlier one for the same header name.
     */
    public HttpRequestBuilder headers(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return this;
    }

    public HttpRequestBuilder send(byte[] body) {
        // Output must be enabled before getOutputStream is called. A null body sends an empty
        // body, and the stream is closed when the block ends.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            if (body != null) out.write(body);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * The response body of the given request as text.
     */
    public String response(HttpRequestBuilder request) {
        return new String(request.bytes());
    }

    /**
     * Fetching the status code sends the request if it has not been sent yet, and only 2xx counts
     * as success.
     */
    public boolean success() {
        try {
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * The response body; for an error status, the error body.
     */
    public byte[] bytes() {
        // The error stream may be null, which the loop's null check turns into an empty array; the
        // body is read in 4096-byte chunks.
        try (InputStream in = success() ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len; in != null && (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public void disconnect() {
        connection.disconnect();
    }
}
