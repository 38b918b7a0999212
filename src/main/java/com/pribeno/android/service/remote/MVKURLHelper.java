/*
 * Builds request URLs for the remote service from the base address, an endpoint path, and the user
 * and oauth query parameters, both URL-encoded as UTF-8. The eight builders differ only in the
 * path constant and share getBaseURL, so a system property can redirect the base without changing
 * any caller.
 */
package com.pribeno.android.service.remote;

import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.MvkServiceConstants;

import java.net.URLEncoder;

/**
 * Handles URL generation for the secured MVk remote service.
 */
public class MVKURLHelper
{
	/**
	 * The service base URL: the system property mvk.service.url, else the fixed service address.
	 */
	private static String getBaseURL()
	{
		// Read on every call, so a property set at runtime applies to the next URL built.
		return System.getProperty("mvk.service.url", MvkServiceConstants.MVK_SERVICE_URL);
	}

	public static String getStartURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			// Base and path are joined with no separator, so the path constant has to supply any
			// slash.
			result += MvkServiceConstants.VB_START_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			// The token has no null check, so a null token makes encode throw, and that exception
			// reaches the catch below.
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			// Any failure, including a null token or an unsupported charset, surfaces as an
			// unchecked RuntimeException wrapping the cause.
			throw new RuntimeException(ex);
		}
	}

	public static String getVbEnrolURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.VB_ENROL_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			// A token such as t/1 is sent as t%2F1, and spaces become +.
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getVbVerifyURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.VB_VERIFY_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getPpEnrolURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.PP_ENROL_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getPpVerifyURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.PP_VERIFY_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getUserURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.USER_ACCOUNT_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getImageURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.PP_PICTURE_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String getPhraseListURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += MvkServiceConstants.VB_PHRASE_URL + "?";
			result += MvkApiConstants.URL_PARAM_USER + "=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += MvkApiConstants.URL_PARAM_OAUTH + "=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
