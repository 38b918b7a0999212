/*
 * Static helpers that replace an Activity's whole content with a warning, exception or wait
 * screen. handleException logs the error and chooses a screen by exception type, posting the work
 * to the UI thread so it can be called from background threads. The display methods call
 * setContentView directly and so must already run on the UI thread. The warning and exception
 * screens share the mvk_warning layout, wire its OK button to the given listener and slide the
 * bottom bar up.
 */
package com.pribeno.android.service.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.pribeno.android.service.MvkAuthException;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.R;

public class ViewHelper {

    /**
     * Returns a listener that only finishes act, for use as the OK-button listener on the screens
     * below.
     */
    public static OnClickListener createDefaultFinishListener(final Activity act) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        };
    }

    /**
     * Service and auth exceptions get fixed localized messages; any other type falls through to
     * displayException, which shows the raw class name and message.
     */
    public static void handleException(final Activity act, final Exception ex, final OnClickListener finishListener) {
        Log.e(MvkHelper.getTagName(ViewHelper.class, "handleException"), "caught exception:", ex);
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ex instanceof MvkServiceException) {
                    displayUserWarning(R.string.mvk_service_error, act, finishListener);
                } else if (ex instanceof MvkAuthException) {
                    displayUserWarning(R.string.mvk_auth_error, act, finishListener);
                } else {
                    displayException(ex, act, finishListener);
                }
            }
        });
    }

    public static void displayException(Exception ex, Activity act, OnClickListener clickListener) {
        // For an IOException with message "timeout" this gives "[Program Exception]: An exception
        // of type java.io.IOException was caught, with message 'timeout'"; a null message prints
        // as 'null'.
        final String msg = "[Program Exception]: An exception of type %s was caught, with message '%s'";
        String str = String.format(msg, ex.getClass().getName(), ex.getMessage());
        // setContentView has to come first, because the views looked up next belong to mvk_warning
        // and would not be found in the previous layout.
        act.setContentView(R.layout.mvk_warning);
        TextView textView = (TextView) act.findViewById(R.id.mvkMsgText);
        textView.setText(str);
        Button button = (Button) act.findViewById(R.id.buttonErrorOK);
        button.setOnClickListener(clickListener);

        // makes the bottom bar go up nicely
        View bottomBar = act.findViewById(R.id.errorBottomBar);
        Animation animation = AnimationUtils.loadAnimation(act, R.anim.slideup);
        bottomBar.startAnimation(animation);

        Log.d(MvkHelper.getTagName(ViewHelper.class, "displayException"), "Oops. This happened:", ex);
    }

    /**
     * Unlike displayException, this also sets the heading view to the mvk_warning string; msgId
     * must be a string resource id, not literal text.
     */
    public static void displayUserWarning(int msgId, Activity act, OnClickListener clickListener) {
        act.setContentView(R.layout.mvk_warning);
        TextView warningView = (TextView) act.findViewById(R.id.confirmationPromptView);
        warningView.setText(R.string.mvk_warning);
        TextView textView = (TextView) act.findViewById(R.id.mvkMsgText);
        textView.setText(msgId);
        Button button = (Button) act.findViewById(R.id.buttonErrorOK);
        button.setOnClickListener(clickListener);
        // makes the bottom bar go up nicely
        View bottomBar = act.findViewById(R.id.errorBottomBar);
        Animation animation = AnimationUtils.loadAnimation(act, R.anim.slideup);
        bottomBar.startAnimation(animation);
    }

    /**
     * The cancel button finishes act directly instead of taking a listener, as the warning screens
     * do.
     */
    public static void displayUserWait(final Activity act) {
        act.setContentView(R.layout.mvk_wait);
        Button cancelButton = (Button) act.findViewById(R.id.buttonWaitCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        });
    }

}
