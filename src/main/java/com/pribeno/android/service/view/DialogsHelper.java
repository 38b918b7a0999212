/*
 * The OK/Cancel overload resolves its two labels from the app's string resources and passes them
 * to the general overload. The general overload sets the title, message and both buttons on one
 * AlertDialog.Builder.
 */
package com.pribeno.android.service.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pribeno.android.service.R;

/**
 * Builds simple two-button alert dialogs. The dialogs are returned unshown.
 */
public class DialogsHelper {

    /**
     * A dialog with the OK and Cancel buttons.
     */
    public static AlertDialog createSimpleAlertDialog(Activity act, String title, String msg,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        return createSimpleAlertDialog(act, title, msg, act.getString(R.string.mvk_button_ok), okListener,
                act.getString(R.string.mvk_button_cancel), cancelListener);
    }

    public static AlertDialog createSimpleAlertDialog(Activity act, String title, String msg,
            String posLabel, DialogInterface.OnClickListener posListener,
            String negLabel, DialogInterface.OnClickListener negListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // Either listener may be null; that button then only dismisses the dialog.
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(posLabel, posListener)
                .setNegativeButton(negLabel, negListener);
        // create builds the dialog without showing it, so the caller decides when to call show.
        return builder.create();
    }
}
