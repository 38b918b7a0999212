/*
 * Static helpers for the service layer: log tags, calls passed on to HelperUtil, lookups from key
 * types and voice retry reasons to string resource ids, a log line for a voice verification reply,
 * and a network check. None of them keeps state, so they can be called in any order.
 */
package com.pribeno.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.VbVerification;
import com.pribeno.android.util.HelperUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small static helpers shared by the service classes.
 */
public class MvkHelper {

	/**
	 * The tag is "MVK." plus the simple class name, e.g. getTagName(PhraseSelectActivity.class)
	 * gives "MVK.PhraseSelectActivity".
	 */
	public static String getTagName(Class<?> clazz) {
		return "MVK." + clazz.getSimpleName();
	}

	/**
	 * Adds the method after a dot, e.g. (VbVerifyWorker.class, "parseResponse") gives
	 * "MVK.VbVerifyWorker.parseResponse".
	 */
	public static String getTagName(Class<?> clazz, String method) {
		return getTagName(clazz) + "." + method;
	}

	public static boolean isEmpty(String value) {
		return HelperUtil.isEmpty(value);
	}

	public static byte[] byteArrayFromInputStream(InputStream inputStream) throws IOException {
		return HelperUtil.byteArrayFromInputStream(inputStream);
	}

	/**
	 * Only a single key type has a description; a mask of several types gives 0.
	 */
	public static int descriptionForKeyType(int keyType) {
		// The switch compares the whole value, so the 0 it returns for a mask is not a usable
		// resource id and must be checked before loading a string.
		switch (keyType) {
		case MvkApiConstants.KEY_TEXT:
			return R.string.key_desc_password;
		case MvkApiConstants.KEY_VOICE:
			return R.string.key_desc_voice;
		case MvkApiConstants.KEY_PATTERN:
			return R.string.key_desc_pattern;
		case MvkApiConstants.KEY_PICTURE:
			return R.string.key_desc_picture;
		default:
			return 0;
		}
	}

	/**
	 * Maps a VB_REASON_* of the service to the tip shown to the user; null or an unknown reason
	 * gives the general tip.
	 */
	public static int getReasonIdFor(String reason) {
		// The constant is the receiver of equals, so a null reason falls through every test
		// instead of throwing. The first matching constant wins.
		if (MvkApiConstants.VB_REASON_CONTENT_MATCHING.equals(reason)) {
			return R.string.mvk_vbreason_content_matching;
		} else if (MvkApiConstants.VB_REASON_UTTERANCE_DURATION.equals(reason)) {
			return R.string.mvk_vbreason_utterance_duration;
		} else if (MvkApiConstants.VB_REASON_SPOKE_TO_SOON.equals(reason)) {
			return R.string.mvk_vbreason_spoke_to_soon;
		} else if (MvkApiConstants.VB_REASON_CLIPPING.equals(reason)) {
			return R.string.mvk_vbreason_clipping;
		} else if (MvkApiConstants.VB_REASON_NOISE_HIGH.equals(reason)) {
			return R.string.mvk_vbreason_noise_high;
		} else if (MvkApiConstants.VB_REASON_QUALITY_LOW.equals(reason)) {
			return R.string.mvk_vbreason_quality_low;
		} else if (MvkApiConstants.VB_REASON_SATURATION_DETECTED.equals(reason)) {
			return R.string.mvk_vbreason_saturation_detected;
		} else if (MvkApiConstants.VB_REASON_DC_BIAS.equals(reason)) {
			return R.string.mvk_vbreason_dc_bias;
		} else if (MvkApiConstants.VB_REASON_HUM.equals(reason)) {
			return R.string.mvk_vbreason_hum;
		} else if (MvkApiConstants.VB_REASON_NO_SPEECH.equals(reason)) {
			return R.string.mvk_vbreason_no_speech;
		}
		return R.string.mvk_vbreason_unknown;
	}

	/**
	 * The unlock key is left out of the message.
	 */
	public static String getResponseLogMsg(VbVerification response) {
		// The response must not be null. A missing condition or reason prints as "null".
		return "VB verification: condition=" + response.getCondition()
				+ ", retry-reason=" + response.getRetryReason();
	}

	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no active network, which counts as no
		// connection.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
