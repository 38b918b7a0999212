package com.pribeno.android.service.remote;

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
		return System.getProperty("mvk.service.url", MvkServiceConstants.MVK_SERVICE_URL);
	}

	/**
	 * Every builder returns base + path + "user=" + email + "&oauth=" + token.
	 */
	public static String getStartURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += "/mvk-web/vb/start?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			// A null token makes URLEncoder throw, which is rethrown below as a RuntimeException.
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			// Any failure here is wrapped as unchecked, so callers never need to declare an
			// exception.
			throw new RuntimeException(ex);
		}
	}

	public static String getVbEnrolURL(String email, String token)
	{
		try
		{
			String result = getBaseURL();
			result += "/mvk-web/vb/enrol?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			result += "/mvk-web/vb/verify?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			result += "/mvk-web/pp/enrol?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			result += "/mvk-web/pp/verify?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			// The create, read, update and reset user calls all share this URL.
			result += "/mvk-web/usr?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			result += "/mvk-web/pp/image?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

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
			result += "/mvk-web/vb/phrase?";
			result += "user=" + (email == null ? null : URLEncoder.encode(email, "UTF-8")) + "&";
			result += "oauth=" + URLEncoder.encode(token, "UTF-8");

			return result;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
