/*
 * Shows a yes/no alert in place of a real store purchase and returns the user's choice to the
 * starting activity as its result.
 */
package com.pribeno.android.service.debug;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pribeno.android.service.view.DialogsHelper;

/**
 * Simulates a Google Play purchase using simple Android dialog.
 */
public class DummyPurchaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The first listener sets RESULT_OK and the second RESULT_CANCELED. Both then finish, so
		// the caller gets a result as soon as a button is pressed.
		Dialog dialog = DialogsHelper.createSimpleAlertDialog(this, "Fake Google Play",
				"Would you like to make an in-app purchase?", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		dialog.show();
	}
}
