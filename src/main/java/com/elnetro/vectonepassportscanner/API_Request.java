/*
 * Wraps the app's calls to its remote services in one shared object. Each public method fills a
 * JSONObject from its arguments and from values in AppPreferences, builds a Volley request with a
 * JSON body and header set from AppController, and adds it to the shared queue. Replies arrive
 * later on the API_Response passed in, through HandleResponse or ErrorResponse, with a fixed
 * integer id per call so one handler can tell calls apart. Endpoints that answer with an array
 * pass only its first object on. Two helpers turn a Bitmap into a single-line Base64 JPEG string
 * or write it as a JPEG into the DCIM folder.
 */
package com.elnetro.vectonepassportscanner;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elnetro.vectonepassportscanner.activity.MainMenuActivity;
import com.elnetro.vectonepassportscanner.common.Api_Constant;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.model.VerificationDetails;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method builds its own params and listeners, so calls can overlap, and each result goes
 * only to the handler passed to that call.
 */
public class API_Request implements Api_Constant {

    /**
     * Created lazily by instance(); static, so every caller shares the same object.
     */
    private static API_Request mInstance;
    /**
     * Used both as a log tag and as the tag each request is queued under in AppController.
     */
    private String TAG = API_Request.class.getSimpleName();
    private Map<String, String> mParams;
    String mProductCodePrefix = "";
    String mProductCode = "";
    private String mCalledby = "";

    /**
     * synchronized so that two threads calling at once cannot both see null and each create an
     * instance.
     */
    public static synchronized API_Request instance() {
        if (mInstance == null) {
            mInstance = new API_Request();
        }
        return mInstance;
    }



    // Sends the customer and document details collected in the form to activate the SIM.
    public void Send_All_Id_Details(String iccid, String mdob, String mexpdate, String mFName,
                                    String belgiumId, String filePath, String mrzCode, String mLastName, String documentType, String mEmailID, String mPhNo, final API_Response mHandler) {
        // Keys are the server's field names; valid_from, postcode, address and passport_id are
        // always present but sent as empty strings.
        JSONObject params = new JSONObject();
        // A JSONException while filling params is only printed; the request below is still built
        // and sent with whatever keys were put before the failure.
        try {
            params.put("iccid", iccid);
            params.put("birthdate", mdob);
            params.put("expire_date", mexpdate);

            params.put("valid_from","");
            params.put("mobileno", mPhNo);
            params.put("act_user_id", AppPreferences.instance().getActId());
            params.put("first_name", mFName);
            params.put("last_name", mLastName);
                params.put("postcode", "");
                params.put("address", "");
            params.put("passport_id", "");

            // The scanned MRZ text travels under the key mrc_code.
            params.put("mrc_code", mrzCode);
            // Site code follows the stored country: exactly "be" gives MBE, and any other value,
            // including "BE" in another case, gives BAU.
            if (AppPreferences.instance().getLoggedInCountry().equals("be"))
                params.put("sitecode", "MBE");
            else
                params.put("sitecode", "BAU");

            params.put("source_address", "ANDROID RESELLER");
            params.put("called_by", "ANDROID RESELLER");
            params.put("lang_code", AppPreferences.instance().getLanguage());
            params.put("belgium_id", belgiumId);


            // The port-in flag is set when the stored number has more than seven characters after
            // trimming: "0470123456" (10 characters) gives 1, while an empty or blank value gives
            // 0.
            if (AppPreferences.instance().getPortInNumber().trim().length() > 7) {
                params.put("portin_flag", "1");
            } else {
                params.put("portin_flag", "0");
            }

                    // This flag reads the static MainMenuActivity.isBelgium rather than the stored
                    // country used for sitecode, so the two can differ if they are set apart.
                    if (MainMenuActivity.isBelgium)
                        params.put("gov_doc_check_flag", "1");
                    else
                        params.put("gov_doc_check_flag", "2");

            // The port-in number is sent untrimmed, although the flag above was decided on its
            // trimmed length.
            params.put("portin_mobile_number", AppPreferences.instance().getPortInNumber());
            params.put("portin_iccid", AppPreferences.instance().getPortInIccid());
                    params.put("file_path", filePath);
                    params.put("doc_type", documentType);
                    params.put("email", mEmailID);
                // The logged params include the customer's names, birth date, email and phone
                // number.
                Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Api_url", "https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationactivatecustomersim");
        // The reply is a JSON array; only its first object reaches the handler, under request id
        // 2.
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationactivatecustomersim", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            // An empty array makes getJSONObject(0) throw; the exception is only
                            // printed, so the handler gets neither HandleResponse nor
                            // ErrorResponse.
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(2,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                // getMessage() can be null for Volley errors such as timeouts, so the handler may
                // receive a null error string.
                mHandler.ErrorResponse(2, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are fetched from AppController for each request, and getBodyContentType
                // below labels the body as JSON with no charset.
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // Returns at once; results come later through the listeners above, so the handler has not
        // run yet when this method returns.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }



    // Checks the activation state of the SIM.
    public void Check_Sim_is_in_active(String mobileNo, final API_Response mHandler) {
        // Sends the mobile number as user_info with the language and the same country-based site
        // code as the activation call.
        JSONObject params = new JSONObject();
        try {
            params.put("user_info", mobileNo);
            params.put("lang_code", AppPreferences.instance().getLanguage());
            if (AppPreferences.instance().getLoggedInCountry().equals("be"))
                params.put("sitecode", "MBE");
            else
                params.put("sitecode", "BAU");
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request id 3 is shared with Check_is_id_is_valid and Get_Mrz_Values_From_Server, so a
        // handler receiving 3 must know which of them it started.
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationcheckactivation", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(3,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(3, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }





//Get MRZ Values

    public void Getmrzdetails(String userId,String base64Image ,final API_Response mHandler) {

        // Building and queuing sit inside one try here, so any exception, not only JSONException,
        // stops the request from being sent and is only printed.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id",userId);

            // The server takes a data URI, so the raw Base64 text gets the JPEG prefix; the text
            // must have no line breaks, as getBitMapBase64String gives with NO_WRAP.
            String imageDataUri = "data:image/jpeg;base64,"  + base64Image;

            params.put("image",imageDataUri);

            // This endpoint replies with a single JSON object, so JsonObjectRequest is used and no
            // first-element step is needed.
            JsonObjectRequest request = new JsonObjectRequest("https://scan-one.example/mrz/passport.php", params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, " response userinformation " + response.toString());
                            try {

                                // The whole reply object goes to the handler under id 12, which
                                // Check_image_saving_as_png also uses.
                                mHandler.HandleResponse(12, response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, " response userinformation " + error.toString());

                    // error.toString() always includes the error class name, so this string is
                    // never null, unlike the getMessage() used by most other methods.
                    mHandler.ErrorResponse(12, error.toString());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return AppController.getInstance().GetHeders();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            // Single attempt, with time to upload a whole camera frame
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
            // With zero retries, a timeout goes to ErrorResponse once instead of sending the large
            // image body again.
            AppController.getInstance().addToRequestQueue(request, TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // Checks the document number against the certificate service.
    public void Check_is_id_is_valid(String docNo, final API_Response mHandler) {
        // Only the document number is sent, with no language or site code.
        JSONObject params = new JSONObject();
        try {
            params.put("docno", docNo);
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is handled as in the other array endpoints: the first object goes to the
        // handler under id 3.
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/CheckdocCertificate", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(3,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(3, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /****
     *
     * Sends a Base64 JPEG string to the server to read the MRZ values
     * **/

    public void Get_Mrz_Values_From_Server(String mBase64Image,final API_Response mHandler) {
        JSONObject params = new JSONObject();
        try {
            // Same data URI wrapping as Getmrzdetails, but the user id comes from the stored
            // activation user id instead of an argument.
            String imageDataUri = "data:image/jpeg;base64,"  + mBase64Image;
            params.put("image", imageDataUri);
                params.put("user_id", AppPreferences.instance().getActId());
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A single-object reply is forwarded whole under id 3; exceptions thrown by the handler
        // are caught and printed here.
        JsonObjectRequest request = new JsonObjectRequest("https://scan-two.example/id.php", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        Log.d("TAG", object.toString());
                        try {
                            mHandler.HandleResponse(3,object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(3, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This service gets the image header set from AppController rather than the
                // general headers.
                return AppController.getInstance().GetImageHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }





    // Uploads an image string to the image service.
    public void Check_image_saving_as_png(String image, final API_Response mHandler) {
        // The image string is sent exactly as given, without the data URI prefix that the two MRZ
        // methods add.
        JSONObject params = new JSONObject();
        try {
            params.put("image", image);
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first array object is returned to the handler under id 12.
        JsonArrayRequest request = new JsonArrayRequest("https://scan-three.example/receive.php", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(12,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(12, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }



    // Signs the reseller in
    public void Send_Login_Details(String mResellerId, String mPassword, final API_Response mHandler) {
        // The login keys use capitalised names, unlike the snake_case keys of the activation
        // endpoints.
        JSONObject params = new JSONObject();
        try {
            params.put("Reseller_Id", mResellerId);
            params.put("Password", mPassword);

            // The IP address and device fields are fixed strings and are not read from the device.
            params.put("Ip_Address", "203.0.113.10");
            params.put("Device_Id", "Nokia");
            params.put("Device_Model", "1100");
            // Only the reseller id is logged, not the params object, so the password does not
            // appear in the log.
            Log.d("Apirequest", "jsonobjetc sending login for " + mResellerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first array object is returned under id 1, which marks the login result.
        JsonArrayRequest request = new JsonArrayRequest("https://signin.example/api/v1/Signin", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(1,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(1, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The sign-in service gets its own header set from GetVrpHeders.
                return AppController.getInstance().GetVrpHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }


    // Activates a SIM for an existing customer with the port-in details
    public void Send_PortIn_Details(String existingNumber, String portInNumber, String portInIccid, final API_Response mHandler) {
        // Site code is fixed to MBE and portin_flag to 0 here, whatever the stored country or
        // port-in number; elnetro_iccid is sent as an empty string.
        JSONObject params = new JSONObject();
        try {
            params.put("exsisting_vect_number", existingNumber);
            params.put("elnetro_iccid", "");
            params.put("portin_mobileno", portInNumber);
            params.put("portin_iccid", portInIccid);
            params.put("portin_flag", "0");
            params.put("source_address", "ANDROID");

            params.put("act_user_id", AppPreferences.instance().getActId());
            params.put("sitecode", "MBE");
            params.put("lang_code", AppPreferences.instance().getLanguage());
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first array object is returned under id 7.
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationexsistingcustactivatesim", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG", objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(7,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(7, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }



    // Checks the mobile number of an existing customer
    public void Send_otp_to_customers(String mMobileNo, final API_Response mHandler) {
        // Posts only the mobile number, the language and a fixed MBE site code.
        JSONObject params = new JSONObject();
        try {
            params.put("user_info", mMobileNo);
            params.put("lang_code", AppPreferences.instance().getLanguage());
            params.put("sitecode", "MBE");
            Log.d("Apirequest", "jsonobjetc sending " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first array object is returned under id 8, which verification and validateSimDetails
        // also use.
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationcheckexistingcustmobileno", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray objects) {
                        Log.d("TAG","otp response " +  objects.toString());
                        JSONObject answer=null;
                        try {
                            answer = objects.getJSONObject(0);
                            mHandler.HandleResponse(8,answer  );

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TAG", "Error: " + error.getMessage());
                mHandler.ErrorResponse(8, error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.getInstance().GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**Verification */

    public void verification(VerificationDetails verificationDetails,String langCode, final API_Response handler){
        // The keys depend on the validation type: 1 adds SearchValue, 3 adds SearchValue and puk,
        // and any other type adds neither, leaving reseller, country, type, language and device.
        JSONObject params = new JSONObject();
        try {
            params.put("Reseller_ID", verificationDetails.getmResellerId());
            params.put("Country",verificationDetails.getmCountry());
            params.put("validation_type",verificationDetails.getValidationType());
            // The language comes from the argument, not from AppPreferences as in the other
            // methods.
            params.put("lang_code",langCode);
            if (verificationDetails.getValidationType() == 1){
                params.put("SearchValue",verificationDetails.getmSearchValue());
            }else if (verificationDetails.getValidationType() == 3){
                params.put("SearchValue",verificationDetails.getmSearchValue());
                params.put("puk",verificationDetails.getnPukCode());
            }
            params.put("device_type", "ANDROID");
            Log.d("Verification url", "https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationcheckavailableiccidmobileno");
            Log.d("Verification Req",params.toString());
            // The request is built inside the JSONException try, so a failing put() skips the
            // request and no callback fires.
            JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationcheckavailableiccidmobileno", params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray objects) {
                            Log.d("Verification Res", ""+objects.toString());
                            try {
                                // The first array object is returned under id 8; an empty array is
                                // printed and no callback fires.
                                handler.HandleResponse(8,objects.getJSONObject(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Verification Error", ""+error.getMessage());
                    // The handler is told first; the body decode below only adds a log line and
                    // cannot change what the handler received.
                    handler.ErrorResponse(8, error.getMessage());
                    NetworkResponse errorResponse = error.networkResponse;
                    // Only a ServerError that carries a response body is decoded, using the
                    // charset from its headers and falling back to utf-8.
                    if (error instanceof ServerError && errorResponse != null) {
                        try {
                            String res = new String(errorResponse.data,
                                    HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                            Log.d("Verification Error>>>>", "" + res);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return AppController.GetHeders();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            AppController.getInstance().addToRequestQueue(request, TAG);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*** Validate Sim details**/

    public void validateSimDetails(String phoneNumber,final API_Response response_handler){
        // Same fields as Check_Sim_is_in_active plus a device_type value, sent to a different
        // endpoint, with the result under id 8.
        JSONObject params = new JSONObject();
        try {
            params.put("user_info", phoneNumber);
            params.put("lang_code", AppPreferences.instance().getLanguage());
            if (AppPreferences.instance().getLoggedInCountry().equals("be"))
                params.put("sitecode", "MBE");
            else
                params.put("sitecode", "BAU");
            params.put("device_type", "ANDROID App");
            Log.d(TAG, " request Sim Registration" + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonArrayRequest request = new JsonArrayRequest("https://api-one.example/v1/user/YOUR_API_TOKEN/Simactivationcheckmobileno", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray object) {
                        // A null array is ignored with no callback; an empty one throws in
                        // getJSONObject(0) and is only printed.
                        if(object != null){
                            try {
                                response_handler.HandleResponse(8,object.getJSONObject(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // toString() keeps the error class name, so even a timeout with no message gives a
                // non-empty string.
                response_handler.ErrorResponse(8,error.toString() );
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppController.GetHeders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        AppController.getInstance().addToRequestQueue(request, TAG);
    }



    /**
     * Encodes at JPEG quality 100, then Base64 with NO_WRAP, so the result is one line with no
     * newlines and can follow a data URI prefix; the full string is also logged.
     */
    public String getBitMapBase64String(Bitmap mBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // compress only writes encoded bytes into the in-memory stream; the bitmap itself is
        // unchanged.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded_id = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        Log.d(TAG," error userinformation bitmapo"+ encoded_id);
        return encoded_id;
    }

    /**
     * Writes the bitmap as a quality-80 JPEG into the public DCIM folder and returns the path it
     * built.
     */
    private String saveJpegToDcim(Bitmap mBitmap) {
        // The name holds the current Date.toString(), which has one-second resolution and contains
        // spaces and colons, so two saves in the same second give the same name and the later
        // write replaces the earlier file.
        String file_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) +
                "/BLG_" + Calendar.getInstance().getTime() + " _.jpg";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file_path);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The path is returned whether or not opening the file succeeded.
        return file_path;
    }

}
