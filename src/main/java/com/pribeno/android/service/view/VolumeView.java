/*
 * ImageView that shows a volume meter by swapping its background drawable among eleven level
 * images; every constructor starts it at the level-0 image.
 */
package com.pribeno.android.service.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pribeno.android.service.R;

public class VolumeView extends ImageView {

    public VolumeView(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.mvk_volume_0);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundResource(R.drawable.mvk_volume_0);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundResource(R.drawable.mvk_volume_0);
    }

    /**
     * Checks run from the top and the first threshold met wins, so the image is mvk_volume_N with
     * N = currentLevel / 100000 capped at 10. For example 450000 picks mvk_volume_4, anything at
     * or above 1000000 picks mvk_volume_10, and anything below 100000, negatives included, picks
     * mvk_volume_0.
     */
    public void setVolumeLevel(long currentLevel) {
        if (currentLevel >= 1000000) {
            this.setBackgroundResource(R.drawable.mvk_volume_10);
        } else if (currentLevel >= 900000) {
            this.setBackgroundResource(R.drawable.mvk_volume_9);
        } else if (currentLevel >= 800000) {
            this.setBackgroundResource(R.drawable.mvk_volume_8);
        } else if (currentLevel >= 700000) {
            this.setBackgroundResource(R.drawable.mvk_volume_7);
        } else if (currentLevel >= 600000) {
            this.setBackgroundResource(R.drawable.mvk_volume_6);
        } else if (currentLevel >= 500000) {
            this.setBackgroundResource(R.drawable.mvk_volume_5);
        } else if (currentLevel >= 400000) {
            this.setBackgroundResource(R.drawable.mvk_volume_4);
        } else if (currentLevel >= 300000) {
            this.setBackgroundResource(R.drawable.mvk_volume_3);
        }  else if (currentLevel >= 200000) {
            this.setBackgroundResource(R.drawable.mvk_volume_2);
        } else if (currentLevel >= 100000) {
            this.setBackgroundResource(R.drawable.mvk_volume_1);
        } else {
            this.setBackgroundResource(R.drawable.mvk_volume_0);
        }
    }
}
