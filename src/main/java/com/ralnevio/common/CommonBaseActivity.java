/*
 * Gives full-screen activities a shared broadcast receiver that is registered in onResume and
 * released in onPause, and that closes the activity on the FINISH action. Each resume hides the
 * system bars and registers the receiver for FINISH plus whatever subclasses return from
 * getBroadcastActions. Received intents that carry an action go to performBroadcast, which
 * subclasses can override to handle their own actions. The receiver is unregistered either in
 * onPause or just before finishing, whichever comes first.
 */
package com.ralnevio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonBaseActivity extends AppCompatActivity {

    public static final String FINISH = "finishActivity";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            performBroadcast(intent);
        }
    };

    /**
     * Unknown actions fall through the switch with no effect; an override that skips calling this
     * method stops FINISH from closing the activity.
     */
    public void performBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null || action.isEmpty())
            return;
        switch (action) {
            case FINISH:
                // Unregistering here, before finish(), means the later onPause call finds nothing
                // registered, and its try/catch absorbs that failure.
                unregisterReceiver(broadcastReceiver);
                finish();
                break;
        }
    }

    /**
     * @return list of broadcast actions, which will be kept alive while activity is active.
     */
    protected List<String> getBroadcastActions() {
        return new ArrayList<String>() {{
            add(FINISH);
        }};
    }


    @Override
    protected void onResume() {
        super.onResume();

        hideNavBarAndStatusBar();

        IntentFilter filter = new IntentFilter();
        // FINISH is added up front so it is present even when a subclass's list leaves it out, and
        // the loop skips it to avoid adding it twice.
        filter.addAction(FINISH);
        List<String> broadcastActions = new ArrayList(getBroadcastActions());

        for (String action : getBroadcastActions()) {
            if (!action.equals(FINISH))
                filter.addAction(action);
        }
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws when the receiver is not registered, for example after
            // performBroadcast already released it for FINISH, so the exception is ignored.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Hide navigation bar and status bar
     */
    protected void hideNavBarAndStatusBar() {
        View decorView = getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

        decorView.setSystemUiVisibility(uiOptions);
        // The sticky immersive flag is OR-ed onto the flags just set, so a swipe shows the bars
        // only briefly before they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
