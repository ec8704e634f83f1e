package com.ralnevio.core;

import androidx.annotation.Keep;

/**
 * A request of the native core to the application, and the application's answer.
 */
@Keep
public class RequestResponse {
    public int command;
    public byte[] json;
    public byte[] buffer;

    public RequestResponse() {
    }
}
