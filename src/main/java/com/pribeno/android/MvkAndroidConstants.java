package com.pribeno.android;

/**
 * Shared names for the extras, actions, request codes and result codes that the app's activities
 * and services exchange through intents. Senders and receivers must use these constants rather
 * than literal strings.
 */
public class MvkAndroidConstants {

    public static final String SHARED_PREFS = "com.pribeno.android.preferences";

    public static final String EXTRA_FIELD_ENROLLED = "status.enrolled";
    public static final String EXTRA_FIELD_NOT_ENROLLED = "status.not.enrolled";

    public static final String EXTRA_FIELD_KEY_TYPE = "key.type";
    public static final String EXTRA_FIELD_TEXT_PART = "key.text.part";
    public static final String EXTRA_FIELD_VOICE_PART = "key.voice.part";
    public static final String EXTRA_FIELD_PATTERN_PART = "key.pattern.part";
    /**
     * The stored string ("key.pattern.picture") does not follow the constant's name. Changing
     * either side alone breaks any intent that still carries the other.
     */
    public static final String EXTRA_FIELD_PICTURE_PART = "key.pattern.picture";

    public static final String EXTRA_FIELD_APP = "app.name";
    public static final String EXTRA_FIELD_COMPONENT = "app.component";
    public static final String EXTRA_FIELD_CLASSNAME = "app.activity.classname";
    public static final String EXTRA_FIELD_EMAIL = "user.account.email";
    public static final String EXTRA_FIELD_SYNC_PWD = "mvk.sync.pwd";
    public static final String EXTRA_FIELD_SYNC_SALT = "mvk.sync.salt";

    public static final String EXTRA_FIELD_KEY_FINAL = "unlock.key.final";
    public static final String EXTRA_FIELD_ACCOUNT_JSON = "user.account.json";
    public static final String EXTRA_FIELD_VBENGINE = "user.vb.engine";
    public static final String EXTRA_FIELD_SAVE_RESULT = "result.save";

    // ------------- Intent action names

    //create a key - launch user auth
    public static final String ACTION_CREATE_KEY = "com.pribeno.android.service.CreateKey";

    // create key - launch user auth specifying TEXT key
    public static final String ACTION_CREATE_TEXT_KEY = "com.pribeno.android.service.CreatePasswordKey";

    // fetch key value if key already enrolled
    public static final String ACTION_FETCH_KEY = "com.pribeno.android.service.FetchKey";

    // enrol user in the system
    public static final String ACTION_CREATE_USER = "com.pribeno.android.service.CreateUser";

    // fetch required user
    public static final String ACTION_FETCH_USER = "com.pribeno.android.service.FetchUser";

    // reset user account
    public static final String ACTION_RESET_USER = "com.pribeno.android.service.ResetUser";

    // setup stealth
    public static final String ACTION_SETUP_STEALTH = "com.pribeno.android.service.SetupStealth";

    // re-enrol for voice key
    public static final String ACTION_RESET_VOICE_KEY = "com.pribeno.android.service.ResetVoiceKey";

    // --------- Intent request code

    public static final int REQUEST_PLAY_UPDATE = 7426;               // update play services
    /**
     * Each request code must stay unique, because results are told apart only by this number. The
     * values are not in order (7441 precedes 7440, and 7448 comes after 7456), so check the whole
     * list for a clash before adding one.
     */
    public static final int REQUEST_USER_AUTH = 7425;                 // get user authentication, create vault
    public static final int REQUEST_PASSWORD_ENROL = 7427;            // enrol for password
    public static final int REQUEST_PASSWORD_UNLOCK = 7428;           // unlock with password
    public static final int REQUEST_VOICE_ENROL = 7429;               // enrol for voice key
    public static final int REQUEST_VOICE_UNLOCK = 7430;              // unlock with voice password
    public static final int REQUEST_PATTERN_ENROL = 7431;             // enrol for pattern password
    public static final int REQUEST_PATTERN_UNLOCK = 7432;            // unlock with pattern password
    public static final int REQUEST_PICTURE_ENROL = 7433;             // enrol for picture password
    public static final int REQUEST_NEW_KEY_VALUE = 7441;             // launch key enrolment activity
    public static final int REQUEST_PICTURE_UNLOCK = 7440;            // unlock with picture password
    public static final int REQUEST_PHRASE_SELECT = 7442;             // select phrase before enrolment
    public static final int REQUEST_FETCH_USER = 7443;                // fetch user account state
    public static final int REQUEST_KEY_TYPE = 7444;                  // select key type
    public static final int REQUEST_KEY_VALUE = 7445;                 // launch key enrolment activity
    public static final int REQUEST_CREATE_USER = 7446;               // launch user registration activity
    public static final int REQUEST_RESET_USER = 7447;                // user creates new vault initially, backup his old vault, create new one
    public static final int REQUEST_PURCHASE_VB = 7449;               // purchase more unlock attempts using VB
    public static final int REQUEST_PURCHASE_STEALTH = 7456;          // purchase stealth mode
    public static final int REQUEST_UNLOCK_PICTURE_SELECT = 7448;     // launch unlock form to select pattern picture

    /**
     * Custom result codes must not equal Activity.RESULT_OK (-1), RESULT_CANCELED (0) or
     * RESULT_FIRST_USER (1). These values keep well clear of all three.
     */
    public static final int RESULT_SERVICE_ERROR = 7169;              // error when accessing MVK services
    public static final int RESULT_INVALID_REQUEST = 7170;            // there is invalid extra parameters in request intent

}
