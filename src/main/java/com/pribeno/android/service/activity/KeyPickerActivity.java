/*
 * Lets the user build a composite key by turning a dial to pick password, voice or pattern types,
 * and returns the combined bitmask to the caller. The dial is shown only after the billing service
 * first connects. Touches on the dial are turned into an angle that sets selectedType. Continuing
 * ORs selectedType into finalType, with voice needing a purchased feature first, and then shows a
 * list of the included types. From that list the user can add another type or finish. Back and
 * cancel either undo the last add, return to the dial, or end with RESULT_CANCELED; viewState
 * tells the handlers which screen is showing.
 */
package com.pribeno.android.service.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.R;
import com.pribeno.android.service.userpriv.BillingApiDelegate;
import com.pribeno.android.service.view.DialogsHelper;
import com.pribeno.android.view.HelpView;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.service.view.WizardDialogs;

public class KeyPickerActivity extends Activity implements BillingApiDelegate.ConnectionHandler{
	private static final String TAG = MvkHelper.getTagName(KeyPickerActivity.class);

	private ImageView dialView;
	private ImageView passwordKeyView;
	private ImageView voiceKeyView;
	private ImageView patternKeyView;
	private TextView selectMessageView;
	private Button continueButton;
	private BillingApiDelegate billingApiDelegate;
	private HelpView helpView;

	private String email;
	/**
	 * Bitmask of key types already added to the composite key; starts at 0 and is what onDoneClick
	 * hands back.
	 */
	private int finalType;
	/**
	 * Key type currently highlighted on the dial, 0 when none; continuing adds it to finalType,
	 * and Back on the composite screen XORs it back out.
	 */
	private int selectedType;
	private final View.OnTouchListener rotateListener = new FollowTouchListener();
	/**
	 * DIAL while the dial layout is shown, KEY on the composite list; onBackPressed branches on
	 * it.
	 */
	private ViewState viewState;
	private WizardDialogs wizardDialogs;
	/**
	 * Cleared on the first billing connection, so later connects from onResume don't rebuild the
	 * dial and drop the screen the user is on.
	 */
	private boolean firstRun = true;
	/**
	 * Once true, the combined-key dialog is not shown again; it is also set when the tutorial is
	 * skipped.
	 */
	private boolean hasViewedCompositeScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
		// An account email is required. Without it, the activity ends with RESULT_INVALID_REQUEST
		// before any billing setup.
		if (MvkHelper.isEmpty(this.email)) {
			Log.d(TAG, "No account name was specified");
			setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
			finish();
		} else {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			finalType = 0;
			selectedType = 0;
			billingApiDelegate = new BillingApiDelegate(this);
			wizardDialogs = new WizardDialogs(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		billingApiDelegate.connect(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
		billingApiDelegate.disconnect(this);
	}

	@Override
	public void onBillingServiceConnection() {
		if(firstRun){
			firstRun = false;
			showDialScreen();
		}
	}

	private void showDialScreen(){
		// Rebuilds the views, so it goes through runOnUiThread, which runs at once on the UI
		// thread and posts otherwise.
		runOnUiThread(new Runnable(){
			public void run(){
				setContentView(R.layout.mvk_vb_dial);
				viewState = ViewState.DIAL;
				// The new dial shows no choice; without this, turning again to the last choice
				// would not bind its icon.
				selectedType = 0;

				helpView = (HelpView) findViewById(R.id.mvkHelpView);
				helpView.setCustomDialog(wizardDialogs.getInfoButtonDialog());

				passwordKeyView = (ImageView) findViewById(R.id.masterKey);
				// Types already in finalType get their enabled icons, so the dial shows what the
				// composite already holds.
				if ((finalType & MvkApiConstants.KEY_TEXT) != 0) {
					passwordKeyView.setImageResource(R.drawable.mvk_password_enabled);
				}
				voiceKeyView = (ImageView) findViewById(R.id.voiceKey);
				if ((finalType & MvkApiConstants.KEY_VOICE) != 0) {
					voiceKeyView.setImageResource(R.drawable.mvk_voice_key_enabled);
				}
				patternKeyView = (ImageView) findViewById(R.id.patternKey);
				if ((finalType & MvkApiConstants.KEY_PATTERN) != 0) {
					patternKeyView.setImageResource(R.drawable.mvk_pattern_enabled);
				}

				selectMessageView = (TextView) findViewById(R.id.selectMessageView);
				continueButton = (Button) findViewById(R.id.settingContinueButton);

				dialView = (ImageView) findViewById(R.id.dialView);
				dialView.setOnTouchListener(rotateListener);

				// The session flag is written before the welcome dialog shows, so
				// canExecuteTutorial is false on later dial screens and the welcome appears once.
				if(canExecuteTutorial()){
					SharedPreferences preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
					preferences.edit().putBoolean(MvkServiceConstants.MVK_PREFS_TUTORIAL_SESSION_FLAG, true).apply();
					wizardDialogs.getWelcomeDialog().show();
				} else{
					hasViewedCompositeScreen = true;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// On the dial, Back cancels the whole picker. On the composite screen it XORs selectedType
		// out of finalType, undoing the add just made; after Keep selectedType is 0, so the XOR
		// changes nothing.
		if(viewState == ViewState.DIAL){
			setResult(RESULT_CANCELED);
			finish();
		} else{
			finalType ^= selectedType;
			selectedType = 0;
			showDialScreen();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// For any request code, RESULT_OK reruns the continue step with selectedType still set,
		// which checks the purchase again; any other result goes back to the dial.
		if(resultCode == Activity.RESULT_OK){
			onSettingContinue(null);
		} else{
			showDialScreen();
		}
	}

	/**
	 * Returns to the dial with selectedType reset, keeping every type already in finalType.
	 */
	public void onAddKeyClick(View view){
		showDialScreen();
	}

	public void onDoneClick(View view) {
		Intent intent = new Intent();
		// The whole finalType bitmask goes back in EXTRA_FIELD_KEY_TYPE.
		intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, finalType);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onSettingContinue(final View view){
		// Keep re-ORs a bit that is already set, so it only shows the composite screen; nothing was
		// added, so Back there must not remove it. Remove clears the bit with XOR, which is safe
		// because the bit is known to be set here.
		if((finalType & selectedType) != 0){
			final AlertDialog dialog = DialogsHelper.createSimpleAlertDialog(this,
					"Remove Key",
					"This key type is already included in your composite key. Do you want to remove it?",
					"Keep", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addCurrentlySelectedKeyType(view);
							selectedType = 0;
						}
					},
					"Remove", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finalType ^= selectedType;
							showDialScreen();
						}
					});
			runOnUiThread(new Runnable(){
				public void run(){
					dialog.show();
				}
			});
		} else{
			addCurrentlySelectedKeyType(view);
		}
	}

	/**
	 * Adds selectedType to finalType and then either finishes or shows the composite list.
	 */
	private void addCurrentlySelectedKeyType(final View view){
		//if the user is trying to use the voice key type, let's make sure they
		//have the correct in application purchase for it
		try{
			// When voice still needs buying, the purchase starts and the method returns with
			// finalType unchanged and selectedType still voice, so a RESULT_OK in onActivityResult
			// comes back here.
			if(selectedType == MvkApiConstants.KEY_VOICE &&
					!billingApiDelegate.featurePurchased("mvk_inapp_vb_002")){
				billingApiDelegate.purchase(this, 7449, "mvk_inapp_vb_002");
				return;
			}
		} catch(MvkServiceException ex){
			// A failing purchase check shows the error with a listener that finishes the activity.
			ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
			return;
		}

		finalType |= selectedType;
		if(finalType == 7){//a super key is voice, pattern, and password
			onDoneClick(view);
		} else {
			setContentView(R.layout.mvk_vb_add_key);
			// The combined-key dialog appears only the first time this screen shows in the
			// session.
			if(!hasViewedCompositeScreen){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wizardDialogs.getCombinedDialog().show();
					}
				});
			}
			hasViewedCompositeScreen = true;
			viewState = ViewState.KEY;
			// The plural heading counts only text, voice and pattern; e.g. text plus voice gives
			// 2.
			int numKeys = ((finalType & MvkApiConstants.KEY_TEXT) != 0 ? 1 : 0)
					+ ((finalType & MvkApiConstants.KEY_VOICE) != 0 ? 1 : 0)
					+ ((finalType & MvkApiConstants.KEY_PATTERN) != 0 ? 1 : 0);
			String msg = getResources().getQuantityString(R.plurals.mvk_create_composite, numKeys);
			TextView msgView = (TextView) findViewById(R.id.mvkMsgText);
			msgView.setText(msg);
			LinearLayout keysList = (LinearLayout) findViewById(R.id.keyComponentsList);
			//clear list so that corresponding nodes can be added as the user iterates through choices
			keysList.removeAllViews();
			if((finalType & MvkApiConstants.KEY_TEXT) != 0){
				RelativeLayout itemView = (RelativeLayout) getLayoutInflater().inflate(R.layout.mvk_key_item, null);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.mvk_password_enabled);
				TextView textView = (TextView) itemView.findViewById(R.id.textView);
				textView.setText(R.string.select_password_key);
				keysList.addView(itemView);
			}
			if((finalType & MvkApiConstants.KEY_VOICE) != 0){
				RelativeLayout itemView = (RelativeLayout) getLayoutInflater().inflate(R.layout.mvk_key_item, null);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.mvk_voice_key_enabled);
				TextView textView = (TextView) itemView.findViewById(R.id.textView);
				textView.setText(R.string.select_voice_key);
				keysList.addView(itemView);
			}
			if((finalType & MvkApiConstants.KEY_PATTERN) != 0){
				RelativeLayout itemView = (RelativeLayout) getLayoutInflater().inflate(R.layout.mvk_key_item, null);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.mvk_pattern_enabled);
				TextView textView = (TextView) itemView.findViewById(R.id.textView);
				textView.setText(R.string.select_pattern_key);
				keysList.addView(itemView);
			}
			if((finalType & MvkApiConstants.KEY_PICTURE) != 0){
				RelativeLayout itemView = (RelativeLayout) getLayoutInflater().inflate(R.layout.mvk_key_item, null);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.mvk_pattern_enabled);
				TextView textView = (TextView) itemView.findViewById(R.id.textView);
				textView.setText(R.string.select_picture_key);
				keysList.addView(itemView);
			}
		}
	}

	public void onSettingCancel(View view){
		// With nothing added there is nothing to lose, so cancel ends at once; otherwise the user
		// confirms in a dialog that lists the included types.
		if(finalType == 0){
			setResult(RESULT_CANCELED);
			finish();
		} else{
			showCancelRequestDialog();
		}
	}

	private class FollowTouchListener implements View.OnTouchListener{
		/**
		 * dialLocation is read on the first touch and reused for every later touch.
		 */
		boolean init = false;
		int[] dialLocation = new int[2];

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(	v.getId() != dialView.getId() ){
				return false;
			}

			if(!init){
				dialView.getLocationOnScreen(dialLocation);
				init = true;
			}

			float w = v.getWidth();
			float h = v.getHeight();
			// The angle is measured from the dial's centre to the touch in screen coordinates;
			// screen y grows downward, so a touch straight above the centre gives atan2(-d, 0) =
			// -π/2.
			float origin_x = dialLocation[0] + w / 2;
			float origin_y = dialLocation[1] + h / 2;
			float d_x = event.getRawX() - origin_x;
			float d_y = event.getRawY() - origin_y;
			double rads = Math.atan2(d_y, d_x);
			updateSelection(rads);
			// Returning true consumes the down event, so the dial keeps getting the move events of
			// the same gesture.
			return true;
		}
	}

	private void updateSelection(double rads){
		// deltaR lies in (-180, 180]; degrees maps it to 0..360 counter-clockwise from the right.
		// Above the centre: -90 → 90 → voice; left: 180 → 180 → pattern; below: 90 → 270 →
		// pattern; right: 0 → 0 → text.
		float deltaR = (float) Math.toDegrees(rads);
		float degrees = deltaR > 0 ? (360 - deltaR) : -deltaR;
		// From API 14 up the dial image turns with the finger; at 14 and below the set methods
		// swap the dial image, so API 14 does both.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			realtimeRotate(deltaR);
		}
		// Any touch on the dial enables continue, since every angle below picks a type.
		continueButton.setEnabled(true);
		continueButton.invalidate();
		if(degrees > 30 && degrees <= 150){
			setVoiceKey();
		} else if(degrees > 150 && degrees <= 270){
			setPatternKey();
		} else{
			setTextKey();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void realtimeRotate(float degrees){
		dialView.setRotation(degrees);
		dialView.invalidate();
	}

	private void setVoiceKey(){
		// Skipped while the selection is unchanged, so move events within one sector do nothing.
		if(MvkApiConstants.KEY_VOICE != selectedType){
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				dialView.setImageResource(R.drawable.mvk_dial_voice);
			}
			selectedType = MvkApiConstants.KEY_VOICE;
			selectMessageView.setText(R.string.select_voice_key);
			//in case user removes pattern or password key, we need to reset style to disabled
			if((finalType & MvkApiConstants.KEY_PATTERN) == 0){
				patternKeyView.setImageResource(R.drawable.mvk_pattern_disabled);
			}
			if((finalType & MvkApiConstants.KEY_TEXT) == 0){
				passwordKeyView.setImageResource(R.drawable.mvk_password_disabled);
			}
			voiceKeyView.setImageResource(R.drawable.mvk_voice_key_enabled);
			helpView.setCustomDialog(wizardDialogs.getVoiceKeyDialog());
			// Only the highlighted icon gets continueListener, so tapping it acts as continue; the
			// other icons lose their listeners.
			voiceKeyView.setOnClickListener(continueListener);
			patternKeyView.setOnClickListener(null);
			passwordKeyView.setOnClickListener(null);
			voiceKeyView.invalidate();
			patternKeyView.invalidate();
			passwordKeyView.invalidate();
		}
	}

	private void setTextKey(){
		// Same steps as setVoiceKey, for the password sector.
		if(MvkApiConstants.KEY_TEXT != selectedType){
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				dialView.setImageResource(R.drawable.mvk_dial_password);
			}
			selectedType = MvkApiConstants.KEY_TEXT;
			selectMessageView.setText(R.string.select_password_key);
			if((finalType & MvkApiConstants.KEY_VOICE) == 0){
				voiceKeyView.setImageResource(R.drawable.mvk_voice_key_disabled);
			}
			if((finalType & MvkApiConstants.KEY_PATTERN) == 0){
				patternKeyView.setImageResource(R.drawable.mvk_pattern_disabled);
			}
			passwordKeyView.setImageResource(R.drawable.mvk_password_enabled);
			helpView.setCustomDialog(wizardDialogs.getPasswordDialog());
			voiceKeyView.setOnClickListener(null);
			patternKeyView.setOnClickListener(null);
			passwordKeyView.setOnClickListener(continueListener);
			voiceKeyView.invalidate();
			patternKeyView.invalidate();
			passwordKeyView.invalidate();
		}
	}

	private void setPatternKey(){
		// Same steps as setVoiceKey, for the pattern sector.
		if(MvkApiConstants.KEY_PATTERN != selectedType){
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				dialView.setImageResource(R.drawable.mvk_dial_pattern);
			}
			selectedType = MvkApiConstants.KEY_PATTERN;
			selectMessageView.setText(R.string.select_pattern_key);
			if((finalType & MvkApiConstants.KEY_VOICE) == 0){
				voiceKeyView.setImageResource(R.drawable.mvk_voice_key_disabled);
			}
			if((finalType & MvkApiConstants.KEY_TEXT) == 0){
				passwordKeyView.setImageResource(R.drawable.mvk_password_disabled);
			}
			patternKeyView.setImageResource(R.drawable.mvk_pattern_enabled);
			helpView.setCustomDialog(wizardDialogs.getPatternDialog());
			voiceKeyView.setOnClickListener(null);
			patternKeyView.setOnClickListener(continueListener);
			passwordKeyView.setOnClickListener(null);
			voiceKeyView.invalidate();
			patternKeyView.invalidate();
			passwordKeyView.invalidate();
		}
	}

	private View.OnClickListener continueListener =  new View.OnClickListener(){
		@Override
		public void onClick(View v){
			onSettingContinue(v);
		}
	};

	/**
	 * The tutorial runs when the tutorial preference is on (default true) and the session flag is
	 * unset (default false).
	 */
	private boolean canExecuteTutorial(){
		SharedPreferences preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
		boolean runTutorial = preferences.getBoolean(MvkServiceConstants.MVK_PREFS_TUTORIAL, true);
		boolean sessionFlag = preferences.getBoolean(MvkServiceConstants.MVK_PREFS_TUTORIAL_SESSION_FLAG, false);
		return runTutorial && !sessionFlag;
	}


	private void showCancelRequestDialog() {
		String msg = getKeyMessage(R.plurals.mvk_cancel_key_create_tip);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mvk_cancel_key_create);
		// Not cancelable, so the user must pick a button; the positive one, labelled no, returns
		// to the dial with finalType kept, while yes ends with RESULT_CANCELED.
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.mvk_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				showDialScreen();
			}
		});
		builder.setNegativeButton(R.string.mvk_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		builder.show();
	}

	private String getKeyMessage(int resId){
		// Counts all four types, picture included. With more than one, the description of each
		// included type is appended; e.g. text plus pattern gives the plural text followed by the
		// password and pattern descriptions. With one, the text comes from
		// descriptionForKeyType(finalType).
		int numKeys = (finalType & MvkApiConstants.KEY_TEXT) != 0 ? 1 : 0;
		numKeys += (finalType & MvkApiConstants.KEY_VOICE) != 0 ? 1 : 0;
		numKeys += (finalType & MvkApiConstants.KEY_PATTERN) != 0 ? 1 : 0;
		numKeys += (finalType & MvkApiConstants.KEY_PICTURE) != 0 ? 1 : 0;
		String msg = getResources().getQuantityString(resId, numKeys);
		if(numKeys > 1){
			msg += (finalType & MvkApiConstants.KEY_TEXT) != 0 ? " " + getString(R.string.key_desc_password) : "";
			msg += (finalType & MvkApiConstants.KEY_VOICE) != 0 ? " " + getString(R.string.key_desc_voice) : "";
			msg += (finalType & MvkApiConstants.KEY_PATTERN) != 0 ? " " + getString(R.string.key_desc_pattern) : "";
			msg += (finalType & MvkApiConstants.KEY_PICTURE) != 0 ? " " + getString(R.string.key_desc_picture) : "";
		} else{
			msg += " " + getString(MvkHelper.descriptionForKeyType(finalType));
		}
		return msg;
	}

	private enum ViewState{
		DIAL, KEY;
	}

}
