/*
 * Hides the soft keyboard for an activity, whether or not any view currently has focus.
 */
package com.elnetro.vectonevrpnew;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Logger {

    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            // A new view stands in when nothing has focus, so there is still a view to ask for a
            // window token.
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }


}
