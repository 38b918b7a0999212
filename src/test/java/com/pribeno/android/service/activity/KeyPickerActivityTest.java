package com.pribeno.android.service.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.OwnedSkus;
import com.android.vending.billing.PurchaseActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.service.R;

import org.junit.Test;

/**
 * The dial's voice choice stays behind the in-app purchase.
 */
public class KeyPickerActivityTest extends AppTestBase {

    /** A type chosen again and kept stays in the key when Back leaves the composite screen. */
    @Test
    public void keptKeyStaysAfterBack() {
        Activity picker = stage.start(new Intent(app(), KeyPickerActivity.class).putExtra("user.account.email", EMAIL));
        pick(stage, 40, 0, R.id.masterKey);
        AndroidStage.click(picker, R.string.mvk_button_add_key);
        pick(stage, 40, 0, R.id.masterKey);
        dialog(stage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        stage.step();
        picker.onBackPressed();
        pick(stage, -40, 0, R.id.patternKey);
        AndroidStage.click(picker, R.string.mvk_button_done);
        stage.waitForEnd(20000);
        assertEquals(5, shadowOf(picker).getResultIntent().getIntExtra("key.type", 0));
    }

    @Test
    public void voiceJoinsTheKeyOnlyOncePaid() {
        Activity picker = stage.start(new Intent(app(), KeyPickerActivity.class).putExtra("user.account.email", EMAIL));

        // Unpaid: the voice icon (dial touched above its centre) asks for the purchase, which the store ends cancelled.
        pick(stage, 0, -40, R.id.voiceKey);
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(picker).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        stage.step();
        assertTrue(AndroidStage.shows(picker, R.string.select_key_prompt));
        assertNull(picker.findViewById(R.id.keyComponentsList));

        // Paid: the voice type joins the key.
        OwnedSkus.own("mvk_inapp_vb_002");
        pick(stage, 0, -40, R.id.voiceKey);
        AndroidStage.click(picker, R.string.mvk_button_done);
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("key.type", 0) & 2);
    }
}
