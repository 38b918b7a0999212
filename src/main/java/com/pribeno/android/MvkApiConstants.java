package com.pribeno.android;

public class MvkApiConstants {

    /**
     * Every key type is a distinct power of two, so several can be OR-ed into one int and tested
     * with a mask. KEY_NONE (0) has no bit set, so it never matches a mask test.
     */
    public static final int KEY_NONE = 0;               // used to store the failure to get a key
    public static final int KEY_TEXT = 1;               // text password
    public static final int KEY_VOICE = 2;              // voice password
    public static final int KEY_PATTERN = 4;            // pattern password
    public static final int KEY_PICTURE = 8;            // picture fingerprint

    public static final int TRIAL_DAYS = 14;
    /**
     * The product is computed in int before it is widened to long: 1000*60*60*24 = 86,400,000,
     * which fits in an int. Adding another factor of 25 or more here would overflow silently.
     */
    public static final long DAY_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * This multiplies in long because DAY_MILLIS is long. 14 * 86,400,000 = 1,209,600,000 ms.
     */
    public static final long TRIAL_PERIOD = TRIAL_DAYS * DAY_MILLIS;

    public static final String VB_CONFIG_PABLO = "pablo";

    public static final String URL_PARAM_USER = "user";
    public static final String URL_PARAM_OAUTH = "oauth";

    // ------------ User status info

    public static final String COND_NOUSER = "NOUSER";              // account not created
    public static final String COND_ACTIVE = "ACTIVE";              // account is active

    // ------------ VB Conditions:

    public static final String VB_COND_ACCEPT = "ACCEPT";           // phrase enrolled or verified OK
    public static final String VB_COND_ENROLLED = "ENROLLED";       // key enrolled successfully
    public static final String VB_COND_FAIL = "FAIL";               // sample is invalid or from another user
    public static final String VB_COND_OK = "OK";                   // phrase verified successfully
    public static final String VB_COND_UNSURE = "UNSURE";           // phrase is probably valid but quality is not good enough


    // ------------ VB Reasons (relevant for VB_COND_UNSURE and VB_COND_FAIL conditions)

    public static final String VB_REASON_CONTENT_MATCHING = "CONTENT_MATCHING";        // content match error
    public static final String VB_REASON_UTTERANCE_DURATION = "UTTERANCE_DURATION";    // record length is too short
    public static final String VB_REASON_SPOKE_TO_SOON = "SPOKE_TO_SOON";               // spoke too soon (no adaptation data)
    public static final String VB_REASON_CLIPPING = "CLIPPING";                         // clipping detected!
    public static final String VB_REASON_NOISE_HIGH = "NOISE_HIGH";                     // SNR is too low
    public static final String VB_REASON_QUALITY_LOW = "QUALITY_LOW";                   // sample is of low quality
    public static final String VB_REASON_SATURATION_DETECTED = "SATURATION_DETECTED";   // saturation detected!
    public static final String VB_REASON_DC_BIAS = "DC_BIAS";                           // DC bias detected
    public static final String VB_REASON_HUM = "HUM";                                   // hum detected
    public static final String VB_REASON_NO_SPEECH = "NO_SPEECH";                       // no speech detected


    // ----------- Picture Password Conditions:

    public static final String PP_COND_OK = VB_COND_OK;
    public static final String PP_COND_FAIL = VB_COND_FAIL;
    public static final String PP_COND_UNSURE = VB_COND_UNSURE;

}
