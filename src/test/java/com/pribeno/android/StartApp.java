package com.pribeno.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribeno.android.activity.StartupActivity;

import org.junit.Test;

/**
 * The start command (see README): starts the MVK service stand-in, launches the app as the launcher
 * does and prints each screen it passes through until the welcome screen. Its name keeps it out of
 * the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        stage.setListener(activity -> System.out.println("Screen: " + activity.getClass().getSimpleName()
                + " \"" + firstText(activity.findViewById(android.R.id.content)) + "\""));
        stage.launch();
        stage.waitFor(StartupActivity.class, a -> AndroidStage.shows(a, R.string.mvk_welcome), 60000);
        System.out.println("The app is at its welcome screen.");
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }
}
