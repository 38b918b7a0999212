package com.pribeno.android.model.resp;

import com.google.gson.annotations.SerializedName;

public class VbEnrolment {

	@SerializedName("condition")
	private String condition;
	@SerializedName("retry-reason")
	private String retryReason;
	@SerializedName("unlock-key")
	private String unlockKey;
	
	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}
	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}
	/**
	 * @return the retryReason
	 */
	public String getRetryReason() {
		return retryReason;
	}
	/**
	 * @param retryReason the retryReason to set
	 */
	public void setRetryReason(String retryReason) {
		this.retryReason = retryReason;
	}
	public String getUnlockKey() {
		return unlockKey;
	}
	public void setUnlockKey(String unlockKey) {
		this.unlockKey = unlockKey;
	}
	
}
