package com.pribeno.android.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.OwnedSkus;
import com.android.vending.billing.PurchaseActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.service.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The dial's voice choice stays behind the in-app purchase.
 */
public class KeyPickerActivityTest extends AppTestBase {

    @After
    public void clearPurchases() {
        OwnedSkus.clear();
    }

    @Test
    public void voiceJoinsTheKeyOnlyOncePaid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyPickerActivity.class)
                .putExtra("user.account.email", EMAIL);
        Activity picker = stage.start(intent);
        stage.step();

        // Unpaid: the voice icon asks for the purchase, which the store ends cancelled.
        turnDialToVoice(picker);
        picker.findViewById(R.id.voiceKey).performClick();
        IntentForResult purchase = shadowOf(picker).peekNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        stage.step();
        assertTrue(AndroidStage.shows(picker, R.string.select_key_prompt));
        assertNull(picker.findViewById(R.id.keyComponentsList));

        // Paid: the voice type joins the key.
        OwnedSkus.own("mvk_inapp_vb_002");
        turnDialToVoice(picker);
        picker.findViewById(R.id.voiceKey).performClick();
        AndroidStage.click(picker, R.string.mvk_button_done);
        stage.waitForEnd(5000);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("key.type", 0) & 2);
    }

    /** Touches the dial above its centre. */
    private static void turnDialToVoice(Activity picker) {
        View dial = picker.findViewById(R.id.dialView);
        int[] at = new int[2];
        dial.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + dial.getWidth() / 2f, at[1] + dial.getHeight() / 2f - 40, 0);
        dial.dispatchTouchEvent(touch);
        touch.recycle();
    }
}
