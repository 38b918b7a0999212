package com.pribeno.android.service.userpriv;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick one of the device's Google accounts with the system chooser. The choice comes
 * back through PlayClientActivity.onActivityResult and is handed to the SelectionHandler.
 */
public class AccountPickerDelegate {

    private static final int REQUEST_ACCOUNT_PICKER = 7450;

    public interface SelectionHandler {
        public void onAccountSelected(String accountName);
    }

    /**
     * Base of the activities that pick an account. Subclasses overriding onActivityResult must call
     * super so that the chooser's result reaches the SelectionHandler.
     */
    public static abstract class PlayClientActivity extends Activity {
        private SelectionHandler selectionHandler;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_ACCOUNT_PICKER) {
                if (resultCode == RESULT_OK) {
                    selectionHandler.onAccountSelected(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    protected PlayClientActivity context;

    public AccountPickerDelegate(PlayClientActivity act, SelectionHandler handler) {
        this.context = act;
        act.selectionHandler = handler;
    }

    public void getUserAccount() {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        context.startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
    }
}
