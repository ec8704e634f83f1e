/*
 * Callbacks that receive each API_Request reply or error, tagged with the request id.
 */
package com.elnetro.vectonepassportscanner;

import org.json.JSONObject;

public interface API_Response {

    void HandleResponse(int requestId,JSONObject response);

    void ErrorResponse(int requestId,String error);
}
