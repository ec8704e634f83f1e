package com.ralnevio.documentreader.api;

import android.content.Intent;

import com.ralnevio.common.CommonBaseActivity;
import com.ralnevio.common.http.RequestResponseData;

import java.util.ArrayList;

/**
 * Listens for two actions in addition to those of the base class and dispatches them to the
 * abstract hooks.
 */
public abstract class BaseActivity extends CommonBaseActivity {

    public static final String CUSTOMIZATION = "customizeActivity";

    @Override
    public ArrayList<String> getBroadcastActions() {
        ArrayList<String> broadcastActions = new ArrayList<>(super.getBroadcastActions());
        broadcastActions.add(CUSTOMIZATION);
        broadcastActions.add("UDT_Intent");
        return broadcastActions;
    }

    @Override
    public void performBroadcast(Intent intent) {
        super.performBroadcast(intent);
        if (intent == null)
            return;

        switch (intent.getAction()) {
            case CUSTOMIZATION: {
                performCustomization();
                break;
            }
            case "UDT_Intent": {
                // Extras are read here, before the worker thread starts.
                final RequestResponseData responseData = (RequestResponseData) intent.getSerializableExtra("UDT_ExtraParam");
                final boolean isSync = intent.getBooleanExtra("UDT_ExtraParam_Sync", false);
                final String hash = intent.getStringExtra("UDT_ExtraParam_Hash");

                // Each core request runs on a new thread, off the calling thread. Implementations
                // must not touch views directly.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performRequestFromCore(responseData, isSync, hash);
                    }
                }).start();
                break;
            }
        }
    }

    public abstract void performCustomization();

    public abstract void performRequestFromCore(RequestResponseData responseData, boolean isSync, String hash);
}
