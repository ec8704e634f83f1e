package com.elnetro.vectonepassportscanner;

import org.json.JSONObject;

public interface API_Response {

    void HandleResponse(int num,JSONObject objects);

    void ErrorResponse(int string,String error);
}
