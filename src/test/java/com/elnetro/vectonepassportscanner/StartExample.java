/*
 * Walks the app's first screens in one test. show draws each activity's window into a numbered PNG
 * and prints its texts. follow idles the main looper, takes the intent the previous activity
 * started and builds that activity with it. The screens come in order: splash, chooser, login,
 * then whatever login starts.
 */
package com.elnetro.vectonepassportscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.activity.SplashActivity;
import com.ralnevio.documentreader.api.CoreTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches SplashActivity as the launcher would, with the stand-in server, and follows
 * its route (language, login with an account of stubs/server/data.json, main menu), saving each screen
 * as target/start/N-name.png and printing its texts. Run alone: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * Counts saved screens; show increments it before naming each file, so numbering starts at 1.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Activity chooser = show(follow(show(Robolectric.buildActivity(SplashActivity.class).setup().get())));
        ((Spinner) chooser.findViewById(R.id.activity_choose_language_spinner)).setSelection(1); // English
        Activity login = show(follow(chooser));
        ((EditText) login.findViewById(R.id.activity_login_reseller_id)).setText("R1001");
        ((EditText) login.findViewById(R.id.activity_login_password)).setText("pass1001");
        // follow needs the activity that login starts, so the test first waits until the login
        // screen is finishing.
        login.findViewById(R.id.activity_login_button).performClick();
        CoreTestSupport.waitFor(login::isFinishing);
        show(follow(login));
    }

    /** The activity that from started, launched as Android would. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity from) throws ClassNotFoundException {
        // Idling first runs queued main-thread work, so starts posted there are recorded before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, and the intent itself is passed on, so
        // the new activity gets the same extras.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    private Activity show(Activity activity) throws Exception {
        // Idling lets layout and pending work finish, so the decor view has its size before it is
        // drawn into the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // For example, a LoginActivity shown third goes to target/start/3-LoginActivity.png.
        File png = new File("target/start/" + ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println(png + ": " + texts);
        return activity;
    }

    /** The texts a screen shows: each visible text, or its hint while empty. */
    private static void texts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView also covers Button and EditText, so button labels and field hints are included.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        } else if (view instanceof ViewGroup) {
            // Children are walked depth first, in child order, which sets the printed order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
