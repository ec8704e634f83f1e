package com.ralnevio.common.http;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

import java.util.Map;

public class HttpRequestHelper {

    /**
     * Executes http request by the given parameters
     *
     * @param urlStr the url
     * @param data   data
     * @return {@link RequestResponseData}
     */
    public static RequestResponseData executePostHttpRequest(String urlStr, String data) {
        return executePostHttpRequest(urlStr, data, null);
    }

    /**
     * Executes http request by the given parameters
     *
     * @param urlStr  the url
     * @param data    data
     * @param headers headers
     * @return {@link RequestResponseData}
     */
    public static RequestResponseData executePostHttpRequest(String urlStr, String data, Map<String, String> headers) {
        // getBytes() uses the platform default charset, and null data throws NullPointerException
        // here.
        return executePostHttpRequest(urlStr, data.getBytes(), headers);
    }

    /**
     * Executes http request by the given url
     **/
    public static RequestResponseData executeGetHttpRequest(String httpUrl) {
        return executeGetHttpRequest(httpUrl, null);
    }

    /**
     * Executes http request by the given parameters
     **/
    public static RequestResponseData executePostHttpRequest(String urlStr, byte[] bufferToSend, Map<String, String> headers) {
        RequestResponseData responseData = new RequestResponseData();

        String errorMsg;
        boolean success = false;
        // stays 1 only when the request could not be sent
        int command = 1;
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.post(urlStr)
                    .headers(headers)
                    .send(bufferToSend);
            // Reached once send returns without throwing. From here on, a failure status leaves
            // command at 0 but still replaces the buffer with error JSON.
            command = 0;

            String response = builder.response(builder);
            RegulaLog.d("Response from URL: " + urlStr + " is " + response);

            if (builder.success()) {
                responseData.buffer = response.getBytes();
                success = true;
            }
            // Set on success too, but read only when success is false.
            errorMsg = response;
            builder.disconnect();
        } catch (HttpRequestBuilder.HttpRequestException e) {
            errorMsg = e.getMessage();
        }

        responseData.command = command;
        if (!success)
            responseData.buffer = String.format("{\"error\": %s}", JSONObject.quote(errorMsg)).getBytes();
        return responseData;
    }

    /**
     * Executes http request by the given parameters
     **/
    public static RequestResponseData executeGetHttpRequest(String httpUrl, Map<String, String> headers) {
        RequestResponseData responseData = new RequestResponseData();

        String errorMsg = "";
        boolean success = false;
        // stays 1 only when the response could not be read
        int command = 1;
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.get(httpUrl)
                    .headers(headers);

            // command turns 0 only after the body is read. A non-success status then gets
            // {"error": ""}, because errorMsg stays empty.
            responseData.buffer = builder.bytes();
            command = 0;
            success = builder.success();
            builder.disconnect();
        } catch (HttpRequestBuilder.HttpRequestException e) {
            errorMsg = e.getMessage();
        }

        responseData.command = command;
        if (!success)
            responseData.buffer = String.format("{\"error\": %s}", JSONObject.quote(errorMsg)).getBytes();
        return responseData;
    }
}
