/*
 * onCreate connects the billing delegate, whose callback checks the stealth SKU. If the SKU is
 * owned, the setup screen is shown; otherwise a purchase starts, and its answer reaches
 * onActivityResult, which shows the screen or finishes as cancelled. Saving writes the enable
 * flag, the number and the target activity into the preferences that OutgoingCallReceiver and
 * StealthMode read. It then hides or restores the launcher entry and finishes with RESULT_OK.
 */
package com.pribeno.android.service.stealth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.R;
import com.pribeno.android.service.userpriv.BillingApiDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * Sets up stealth mode once its in-app purchase is owned: the dial number that opens the app and
 * whether the launcher icon (extras app.name / app.component) is hidden. The activity the number
 * opens is the extra app.activity.classname.
 */
public class StealthSetupActivity extends Activity implements BillingApiDelegate.ConnectionHandler {

    /**
     * One SKU serves both the ownership check and the purchase, so both must stay the same.
     */
    private static final String STEALTH_SKU = "mvk_inapp_stealth_001";

    private BillingApiDelegate billingApiDelegate;
    private SharedPreferences preferences;
    /**
     * Both views stay null until showSetupScreen runs, so saving only works once the setup screen
     * is up.
     */
    private EditText numberView;
    private CheckBox enableView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
        billingApiDelegate = new BillingApiDelegate(this);
        // With the shown delegate, connect calls onBillingServiceConnection at once, so the
        // ownership check runs inside onCreate.
        billingApiDelegate.connect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingApiDelegate.disconnect(this);
    }

    @Override
    public void onBillingServiceConnection() {
        if (billingApiDelegate.featurePurchased(STEALTH_SKU)) {
            showSetupScreen();
        } else {
            try {
                // The purchase result comes back to onActivityResult under
                // REQUEST_PURCHASE_STEALTH.
                billingApiDelegate.purchase(this, MvkAndroidConstants.REQUEST_PURCHASE_STEALTH, STEALTH_SKU);
            } catch (MvkServiceException ex) {
                ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without the purchase nothing is changed.
        if (requestCode == MvkAndroidConstants.REQUEST_PURCHASE_STEALTH) {
            if (resultCode == RESULT_OK) {
                showSetupScreen();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * The fields are filled from the stored values, so reopening shows the current settings; with
     * nothing stored, the number is empty and the box unchecked.
     */
    private void showSetupScreen() {
        setContentView(R.layout.mvk_stealth_setup);
        numberView = (EditText) findViewById(R.id.stealthNumberText);
        numberView.setText(preferences.getString(MvkServiceConstants.MVK_PREFS_STEALTH_NUMBER, ""));
        enableView = (CheckBox) findViewById(R.id.stealthEnableCheck);
        enableView.setChecked(preferences.getBoolean(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE, false));
    }

    public void onStealthSaveClick(View view) {
        String number = numberView.getText().toString();
        boolean enable = enableView.isChecked();
        // apply updates the in-memory preferences at once and writes to disk later. The activity
        // class is taken from this launch's intent on every save, replacing any earlier one.
        preferences.edit()
                .putBoolean(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE, enable)
                .putString(MvkServiceConstants.MVK_PREFS_STEALTH_NUMBER, number)
                .putString(MvkServiceConstants.MVK_PREFS_STEALTH_ACTIVITY, getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_CLASSNAME))
                .apply();

        ComponentName launcher = new ComponentName(getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_APP),
                getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_COMPONENT));
        // Checked disables the launcher component (the icon disappears); unchecked enables it
        // again. DONT_KILL_APP keeps the process alive so this activity can finish normally.
        getPackageManager().setComponentEnabledSetting(launcher,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        setResult(RESULT_OK);
        finish();
    }
}
