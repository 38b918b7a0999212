/*
 * Builds a centered toast from the mvk_toast_warn layout. A resource-id constructor always uses
 * the long duration, and a text constructor takes its duration from the caller.
 */
package com.pribeno.android.service.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pribeno.android.service.R;

public class WarningToast extends Toast {

    public WarningToast(Activity context, int msgId) {
        super(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.mvk_toast_warn,
                (ViewGroup) context.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.msgView);
        text.setText(msgId);
        setGravity(Gravity.CENTER, 0, 0);
        setDuration(Toast.LENGTH_LONG);
        setView(layout);
    }

    public WarningToast(Activity context, String msg, int duration) {
        super(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.mvk_toast_warn,
                (ViewGroup) context.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.msgView);
        text.setText(msg);
        setGravity(Gravity.CENTER, 0, 0);
        setDuration(duration);
        setView(layout);
    }

    /**
     * Creates the toast but does not display it; the caller has to call show() on what is
     * returned.
     */
    public static WarningToast showWarning(Activity act, String msg, int duration) {
        return new WarningToast(act, msg, duration);
    }
}
