package com.pribeno.android.model.resp;

import com.google.gson.annotations.SerializedName;

/**
 * Session response holding a condition and a
 * session id that is not serialized.
 */
public class VbSession {
	
	@SerializedName("condition")
	private String condition;
	
	/**
	 * Transient, so Gson neither reads nor writes it. It stays null after parsing until
	 * setSessionId is called.
	 */
	private transient String sessionId;
	
	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
