/*
 * Switches the app's language by setting the JVM default locale and updating the given context's
 * resource configuration. onCreate does the same with the current default locale's language.
 */
package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    public static void onCreate(Context context) {
        setLocale(context, Locale.getDefault().getLanguage());
    }

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // Sets the default for the whole process, not just this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Only the resources of the given context are updated, so strings inflated after this come
        // in the new language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
