/*
 * Help icon view that opens a dialog when tapped. The title and message string resources start as
 * generic help texts, can be set in layout XML through the HelpView styleable attributes or by the
 * setters, and are read only at click time, so later changes apply on the next tap. A dialog
 * passed to setCustomDialog replaces the built one entirely.
 */
package com.pribeno.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.pribeno.android.R;

/**
 * Implementation of tips using field level ? instead tooltips
 */
public class HelpView extends View {
    private int titleId = R.string.mvk_help;
    private int descId = R.string.mvk_help_tip;
    private AlertDialog customDialog;

    public HelpView(Context context) {
        super(context);
        init();
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout attributes override the defaults; a missing attribute falls back to the same
        // resources as the field initialisers.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HelpView, 0, 0);
        try {
            this.titleId = a.getResourceId(R.styleable.HelpView_title, R.string.mvk_help);
            this.descId = a.getResourceId(R.styleable.HelpView_desc, R.string.mvk_help_tip);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // fails.
            a.recycle();
        }
        init();
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public void setDescId(int descId) {
        this.descId = descId;
    }

    /**
     * A dialog set here is shown on click instead of the default title/description one.
     */
    public void setCustomDialog(AlertDialog customDialog) {
        this.customDialog = customDialog;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescId() {
        return descId;
    }

    private void init() {
        setBackgroundResource(R.drawable.mvk_help);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom dialog takes precedence, and the same instance is shown on every tap.
                if (customDialog != null) {
                    customDialog.show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Title and message are looked up here, at click time, so setter calls made after
                // construction are honoured.
                builder.setTitle(getTitleId())
                        .setMessage(getDescId())
                        .setIcon(R.drawable.mvk_help)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Empty listener: pressing OK only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
