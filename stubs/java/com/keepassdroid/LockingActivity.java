/*
 * Stand-in for the KeePassDroid library's LockingActivity: the base of the app's vault screens,
 * here a plain Activity.
 */
package com.keepassdroid;

import android.app.Activity;

public class LockingActivity extends Activity {
}
