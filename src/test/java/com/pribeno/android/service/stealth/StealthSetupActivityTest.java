/*
 * Checks the stealth set-up as the drawer starts it. Without the purchase, the purchase screen
 * opens and nothing is saved. With the purchase, the number and flag are saved, the launcher alias
 * is disabled and a launcher start finishes at once. Outgoing calls are then sent as ordered
 * broadcasts to the app's call receivers: only the saved number is cancelled, and it opens the
 * startup screen instead. Saving again with the box cleared enables the alias.
 */
package com.pribeno.android.service.stealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.vending.billing.OwnedSkus;
import com.android.vending.billing.PurchaseActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.R;
import com.pribeno.android.activity.StartupActivity;
import com.pribeno.android.view.NavDrawerItemHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StealthSetupActivityTest extends AppTestBase {

    /**
     * The launcher alias whose enabled state the set-up switches; the unpaid test expects it left
     * at the default state.
     */
    private static final ComponentName ALIAS =
            new ComponentName("com.pribeno.android", "com.pribeno.android.alias.IconLauncher");

    @Test
    public void unpaidSetupEndsAtTheStoresRefusal() {
        Activity setup = startSetup();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(setup).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The purchase screen finishes cancelled, so the set-up ends without writing either
        // preference or changing the alias.
        stage.waitForEnd(20000);

        assertFalse(prefs().contains(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE));
        assertFalse(prefs().contains(MvkServiceConstants.MVK_PREFS_STEALTH_NUMBER));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app().getPackageManager().getComponentEnabledSetting(ALIAS));
    }

    @Test
    public void paidStealthHidesTheIconAndOpensOnTheNumber() throws Exception {
        // Owning the SKU lets the set-up reach its save button.
        OwnedSkus.own("mvk_inapp_stealth_001");
        save("5551234", true);
        assertTrue(prefs().getBoolean(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE, false));
        assertEquals("5551234", prefs().getString(MvkServiceConstants.MVK_PREFS_STEALTH_NUMBER, null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app().getPackageManager().getComponentEnabledSetting(ALIAS));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // While stealth is on, a launcher start must finish at once.
        assertTrue(Robolectric.buildActivity(StartupActivity.class, launcher).setup().get().isFinishing());

        // Robolectric registers no manifest receiver: register what the manifest declares for calls.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        // Creates each receiver the manifest lists for outgoing calls from its class name, which
        // needs a public no-argument constructor.
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(call, 0)) {
            app().registerReceiver((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance(),
                    new IntentFilter(call.getAction()));
        }

        // Another number goes through untouched.
        assertEquals("5550000", dial("5550000"));
        // A call to another number starts nothing from the app.
        assertNull(shadowOf(app()).getNextStartedActivityForResult());

        // The stealth number cancels the call and opens the app with the marker.
        assertNull(dial("5551234"));
        // The null result from the stealth number means the call was cancelled. The app started
        // StartupActivity instead, which must stay open and reach the welcome text.
        Intent opened = shadowOf(app()).getNextStartedActivityForResult().intent;
        assertEquals(StartupActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(stage.start(opened).isFinishing());
        stage.waitFor(StartupActivity.class, a -> AndroidStage.shows(a, R.string.mvk_welcome), 20000);

        // Saving with the box cleared sets the alias to explicitly enabled, not back to the
        // default state.
        save("5551234", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(ALIAS));
    }

    /** The set-up as the drawer asks for it; returns once the screen is saved. */
    private void save(String number, boolean enable) {
        startSetup();
        // Waits for the save button text so the fields exist before they are filled.
        Activity setup = stage.waitFor(StealthSetupActivity.class, a -> AndroidStage.shows(a, R.string.mvk_stealth_save), 20000);
        ((EditText) setup.findViewById(R.id.stealthNumberText)).setText(number);
        ((CheckBox) setup.findViewById(R.id.stealthEnableCheck)).setChecked(enable);
        AndroidStage.click(setup, R.string.mvk_stealth_save);
    }

    /** Starts the set-up the drawer asks for from a screen outside the stage. */
    private Activity startSetup() {
        NavDrawerItemHandler.DefaultHandler.onSetupStealthMode(Robolectric.setupActivity(Activity.class), EMAIL);
        return stage.start(shadowOf(app()).getNextStartedActivityForResult().intent);
    }

    /** Dials the number as the phone does; returns the call's number after the app's receiver. */
    private String dial(String number) {
        // The one-element array lets the final receiver pass its result out of the anonymous
        // class.
        final String[] result = new String[1];
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The number is the broadcast's initial result data. App receivers may rewrite or clear
        // it, and the final receiver reads whatever is left.
        app().sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so idling it runs every receiver
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
