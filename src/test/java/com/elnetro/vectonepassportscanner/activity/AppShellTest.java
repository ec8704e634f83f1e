/*
 * Checks the app shell against the StandIn server. It covers routing from the splash by the stored
 * login state, the chooser storing and applying a language, login with a wrong and then a right
 * password, and log out clearing the login. prefs is the AppPreferences instance the screens write
 * to.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.ralnevio.documentreader.api.CoreTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final AppPreferences prefs = AppPreferences.instance();

    /**
     * getNextStartedActivity consumes the intent it returns, so the same start cannot be read
     * twice.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // A1
    @Test
    public void splashRoutesByTheLoginAndBackOnTheMainMenuClosesTheApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With no login stored, the splash sends the user to the language chooser.
        assertEquals(ChooseLanguageActivity.class.getName(), next(splash.get()));
        prefs.setLoginStatus(true);
        // Pausing and resuming makes the splash route again, now with the login stored.
        splash.pause().resume();
        assertEquals(MainMenuActivity.class.getName(), next(splash.get()));

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        // After back has closed the main menu, the splash finishes on its next resume instead of
        // routing.
        splash.pause().resume();
        assertTrue(splash.get().isFinishing());
    }

    // A2
    @Test
    public void aChosenLanguageIsAppliedAndStoredAndLoginOpens() {
        ChooseLanguageActivity chooser = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        // Idles the main looper so work posted during setup has run before the selection.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) chooser.findViewById(R.id.activity_choose_language_spinner)).setSelection(2); // row 0 is the prompt
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nl", prefs.getLanguage());
        assertTrue(prefs.getIsLanguageSelected());
        assertEquals("nl", Locale.getDefault().getLanguage());
        assertEquals(LoginActivity.class.getName(), next(chooser));
        assertTrue(chooser.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A login screen built after the choice shows its button label in Dutch, so resources
        // follow the new locale.
        assertEquals("Inloggen", ((Button) login.findViewById(R.id.activity_login_button)).getText().toString());

        // With a language already chosen, a new chooser goes straight to login and finishes.
        ChooseLanguageActivity again = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    private static void logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.activity_login_reseller_id)).setText("R1001");
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_button).performClick();
    }

    // A3
    @Test
    public void aKnownResellerLogsInAndAWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "wrong");
        // The answer arrives after the click, so the test waits for the server's message to appear
        // in the dialog.
        CoreTestSupport.waitFor(() -> "Invalid reseller id or password".equals(FlowTestSupport.dialogMessage()));
        // A refused login keeps the screen open and stores no login.
        assertFalse(login.isFinishing());
        assertFalse(prefs.getLoginStatus());

        ShadowDialog.getLatestDialog().dismiss();
        logIn(login, "pass1001");
        CoreTestSupport.waitFor(login::isFinishing);
        assertTrue(prefs.getLoginStatus());
        // These values must match the R1001 account in the server's data.
        assertEquals("5001", prefs.getActId());
        assertEquals("R1001", prefs.getLoggedInResellerId());
        assertEquals("be", prefs.getLoggedInCountry());
        assertEquals(MainMenuActivity.class.getName(), next(login));
    }

    // A4
    @Test
    public void logOutClearsTheLoginAndReturnsToTheLanguageAndLoginScreens() {
        // A login and a non-default language are stored first, so log out has state to clear.
        prefs.setLoginStatus(true);
        prefs.setLanguage("nl");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainMenuActivity.class.getName(), next(splash.get()));
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertTrue(shadowOf(menu).clickMenuItem(R.id.log_out));
        assertFalse(prefs.getLoginStatus());
        // Log out also resets the language to en, so the splash starts over at the chooser.
        assertEquals("en", prefs.getLanguage());
        assertTrue(menu.isFinishing());

        splash.pause().resume();
        assertEquals(ChooseLanguageActivity.class.getName(), next(splash.get()));
    }
}
