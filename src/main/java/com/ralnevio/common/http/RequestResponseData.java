package com.ralnevio.common.http;

import com.ralnevio.core.RequestResponse;

import java.io.Serializable;

/**
 * A request of the core, or the answer to it: a command code, a JSON text and a binary buffer.
 */
public class RequestResponseData implements Serializable {
    public int command;
    public byte[] json;
    public byte[] buffer;

    public String getJson() {
        return json == null ? null : new String(json);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Takes the fields of the core's RequestResponse.
     */
    public void setRequestResponse(Object requestResponse) {
        RequestResponse request = (RequestResponse) requestResponse;
        command = request.command;
        json = request.json;
        buffer = request.buffer;
    }

    /**
     * Returns these fields as the core's RequestResponse.
     */
    public Object getRequestResponse() {
        RequestResponse response = new RequestResponse();
        response.command = command;
        response.json = json;
        response.buffer = buffer;
        return response;
    }
}
