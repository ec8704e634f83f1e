/*
 * Holds the process-wide Application instance, a single Volley request queue created on first use,
 * and the request header maps. onCreate stores the instance in a static field, which
 * AppPreferences reads to reach its SharedPreferences, and registers the main menu's logout
 * handler. The header methods each build a new map holding only the Accept header.
 */
package com.elnetro.vectonepassportscanner;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elnetro.vectonepassportscanner.activity.MainMenuActivity;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.ViewClickListener;

import java.util.HashMap;
import java.util.Map;

public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppPreferences reaches its SharedPreferences through this instance, so preferences can
        // only be read or written once this line has run.
        mInstance = this;
        // Logout clears the login and the reseller; SplashActivity, resumed under the closing main
        // menu, then opens the language screen.
        MainMenuActivity.setViewClickListener(new ViewClickListener() {
            @Override
            public void logout() {
                AppPreferences.instance().setLoginStatus(false);
                AppPreferences.instance().setLoggedInResellerId("");
            }
        });
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The queue is made on the first request and then kept, so every later request shares the
        // same queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        // The tag is set before the request is queued, so all requests added with one tag can be
        // found under it.
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public static Map<String, String> GetHeders() {
        // A new map on each call, so a caller that adds entries changes only its own copy.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    public Map<String, String> GetVrpHeders() {
        // Same content as GetHeders: only the JSON Accept header.
        return GetHeders();
    }

    public Map<String, String> GetImageHeders() {
        return GetHeders();
    }
}
