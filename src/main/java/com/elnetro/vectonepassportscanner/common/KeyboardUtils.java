/*
 * Shows the soft keyboard for a view after giving that view focus, and hides it by delegating to
 * ScannerManualRegistrationActivity.closeKeyboard.
 */
package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnetro.vectonepassportscanner.activity.ScannerManualRegistrationActivity;

public class KeyboardUtils {

    public static void showSoftKeyboard(Context context, View view) {
        // Focus comes first, so the input method has a target to type into.
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        ScannerManualRegistrationActivity.closeKeyboard(context, view);
    }
}
