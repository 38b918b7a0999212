/*
 * Constants for the service layer: preference key names, the server base address with endpoint
 * paths under it, the HTTPS port, the audio recording format and a debug switch. The
 * `MVK_RECORDER_*` values and the `AudioFormat`-based `RECORDER_*` values describe the same mono
 * 16-bit 8000 Hz format in two forms.
 */
package com.pribeno.android;

import android.media.AudioFormat;

public class MvkServiceConstants {

    /**
     * Keys for values stored in shared preferences. They all share one prefix, so each suffix must
     * stay unique.
     */
    public static final String MVK_PREFS_GOOGLE_ACCOUNT = "com.vicorp.mvk.preferences.google_account";
    public static final String MVK_PREFS_DEVICE_SETUP = "com.vicorp.mvk.preferences.device_setup";
    public static final String MVK_PREFS_TUTORIAL = "com.vicorp.mvk.preferences.tut";
    public static final String MVK_PREFS_TUTORIAL_SESSION_FLAG = "com.vicorp.mvk.preferences.tut.session.flag";
    public static final String MVK_PREFS_STEALTH_ACTIVITY = "com.vicorp.mvk.preferences.stealth_activity";
    public static final String MVK_PREFS_STEALTH_PICTURE = "com.vicorp.mvk.preferences.stealth_pic";
    public static final String MVK_PREFS_STEALTH_NUMBER = "com.vicorp.mvk.preferences.stealth_dial";
    public static final String MVK_PREFS_STEALTH_ENABLE = "com.vicorp.mvk.preferences.stealth_enable";
    public static final String MVK_PREFS_KEY_TYPE = "com.vicorp.mvk.preferences.key_type";

    /**
     * Base address that the relative paths below are appended to. Its port matches
     * `MVK_HTTPS_PORT`.
     */
    public static final String MVK_SERVICE_URL = "https://203.0.113.10:5050";

    public static final String USER_ACCOUNT_URL = "/mvk-web/usr";

    /**
     * Voice key endpoints; the picture password ones follow under `/pp`.
     */
    public static final String VB_ENROL_URL = "/mvk-web/vb/enrol";
    public static final String VB_VERIFY_URL = "/mvk-web/vb/verify";
    public static final String VB_START_URL = "/mvk-web/vb/start";
    public static final String VB_PHRASE_URL = "/mvk-web/vb/phrase";

    public static final String PP_VERIFY_URL = "/mvk-web/pp/verify";
    public static final String PP_ENROL_URL = "/mvk-web/pp/enrol";
    public static final String PP_PICTURE_URL = "/mvk-web/pp/image";

    public static final String MVK_KEYSTORE_PWD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    public static final int MVK_HTTPS_PORT = 5050;

    public static final int MVK_RECORDER_CHANNELS = 1;
    public static final int MVK_RECORDER_BPP = 16;
    public static final int MVK_RECORDER_SAMPLERATE = 8000;
    /**
     * Bytes per second of raw audio: 16 bits × 8000 samples × 1 channel / 8 = 16000 bytes.
     */
    public static final int MVK_RECORDER_BYTE_RATE = MVK_RECORDER_BPP * MVK_RECORDER_SAMPLERATE * MVK_RECORDER_CHANNELS / 8;

    /**
     * Platform constants for the same format as above: one channel, 16-bit PCM, 8000 Hz. A change
     * here needs the matching `MVK_RECORDER_*` change, or computed byte rates go wrong.
     */
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int RECORDER_SAMPLERATE = 8000;

    public static final String MVK_ADMOB_ID = "ADMOB_UNIT_ID_PLACEHOLDER";

    /**
     * Boxed `Boolean`, so it is unboxed wherever it is tested in a condition.
     */
    public static final Boolean DEBUG = false;
}
