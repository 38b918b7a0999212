/*
 * Compound drawer row that inflates an icon-and-label layout into itself and fills both from the
 * label and image layout attributes. Only the XML constructor exists, so instances come from
 * layout inflation.
 */
package com.pribeno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribeno.android.R;

/**
 * Meant to be inserted inside the navigation drawer
 */
public class NavDrawerItemView extends LinearLayout {

    private ImageView imageView;
    private TextView labelView;

    public NavDrawerItemView(Context ctx, AttributeSet attrset) {
        super(ctx, attrset);
        // Inflation comes first so imageView and labelView are set before the attributes are
        // applied to them.
        inflate(ctx);
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrset, R.styleable.NavDrawerItemView, 0, 0);
        try {
            // Retrieve the values from the TypedArray
            String val = a.getString(R.styleable.NavDrawerItemView_label);
            labelView.setText(val);

            // Without an image attribute the platform info icon is shown.
            int id = a.getResourceId(R.styleable.NavDrawerItemView_image, android.R.drawable.ic_dialog_info);
            imageView.setImageResource(id);
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }
    }

    private void inflate(Context ctx) {
        // Resolves to the static View.inflate with this as root, so the layout's views are
        // attached as children of this LinearLayout before the lookups.
        inflate(ctx, R.layout.mvk_nav_drawer_item, this);
        imageView = (ImageView) findViewById(R.id.imgView);
        labelView = (TextView) findViewById(R.id.txtView);
    }
}
