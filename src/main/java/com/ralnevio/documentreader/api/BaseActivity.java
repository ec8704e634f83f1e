/*
 * Activity base that adds two broadcast actions to the ones its parent listens for and routes
 * them. A customization broadcast calls performCustomization on the calling thread. A
 * data-transceiver broadcast is unpacked into response data, a sync flag and a hash, which are
 * passed to performRequestFromCore on a new thread.
 */
package com.ralnevio.documentreader.api;

import android.content.Intent;

import com.ralnevio.common.CommonBaseActivity;
import com.ralnevio.common.http.RequestResponseData;

import java.util.ArrayList;

public abstract class BaseActivity extends CommonBaseActivity {

    public static final String CUSTOMIZATION = "customizeActivity";

    @Override
    public ArrayList<String> getBroadcastActions() {
        // The parent's list is copied into a new one, so adding to it leaves the parent's list
        // unchanged.
        ArrayList<String> broadcastActions = new ArrayList<>(super.getBroadcastActions());
        broadcastActions.add(CUSTOMIZATION);
        broadcastActions.add(UniversalDataTransceiver.UNIVERSAL_DATA_TRANSCEIVER_INTENT);
        return broadcastActions;
    }

    @Override
    public void performBroadcast(Intent intent) {
        super.performBroadcast(intent);
        // The parent handles the intent first; a null intent stops here, and actions not listed
        // below fall through the switch.
        if (intent == null)
            return;

        switch (intent.getAction()) {
            case CUSTOMIZATION: {
                performCustomization();
                break;
            }
            case UniversalDataTransceiver.UNIVERSAL_DATA_TRANSCEIVER_INTENT: {
                final RequestResponseData responseData = (RequestResponseData) intent.getSerializableExtra(UniversalDataTransceiver.UNIVERSAL_DATA_TRANSCEIVER);
                final boolean isSync = intent.getBooleanExtra(UniversalDataTransceiver.UNIVERSAL_DATA_TRANSCEIVER_SYNC, false);
                final String hash = intent.getStringExtra(UniversalDataTransceiver.UNIVERSAL_DATA_TRANSCEIVER_HASH);

                // Each such broadcast starts its own thread, so calls to performRequestFromCore
                // can overlap and never run on the broadcast's thread.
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
