package com.pribeno.android.model.resp;

import com.pribeno.android.MvkApiConstants;

/**
 * Represents a user account status.
 */
public class UserAccount {

	private boolean vbEnrolled;

	private String vbEncryptedKey; 

	private String status;
	
	private boolean isTrial;
	
	private boolean activeSubscription;
	
	/**
	 * Trial length in milliseconds. createDefault sets it to 14 days.
	 */
	private long trialMillis;
	
	/**
	 * Always stored by UserRecordPersistence.saveUserStatus. It is restored as 0 when absent.
	 */
	private long subsMillis;
	
	/**
	 * 0 means unset. UserRecordPersistence skips storing it and returns 0 when it is missing.
	 */
	private int vbPhraseId;

	private String vbPhraseText;
	
	private String vbEngine;
	
	private boolean ppEnrolled;

	private String ppEncryptedKey;

	private String ppPatternTypeJson;
	
	private String email;

	private long lockoutAt; 
	
	/**
	 * Builds a new-user account with status "NOUSER", a 14-day trial and engine "pablo". Enrolment
	 * flags, activeSubscription, subsMillis, lockoutAt and the phrase fields keep their Java
	 * defaults: false, 0 or null.
	 */
	public static UserAccount createDefault(String email, String vbKey, String ppKey) {
		UserAccount result = new UserAccount();
		result.setStatus(MvkApiConstants.COND_NOUSER);
		result.setEmail(email);
		result.setTrial(true);
		// 14 days
		result.setTrialMillis(1000l*60*60*24*14);
		result.setVbEngine(MvkApiConstants.VB_CONFIG_PABLO);
		result.setVbEncryptedKey(vbKey);
		result.setPpEncryptedKey(ppKey);
		return result;
	}
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the isTrial
	 */
	public boolean isTrial() {
		return isTrial;
	}

	/**
	 * @param isTrial the isTrial to set
	 */
	public void setTrial(boolean isTrial) {
		this.isTrial = isTrial;
	}

	/**
	 * @return the trialMillis
	 */
	public long getTrialMillis() {
		return trialMillis;
	}

	/**
	 * @param trialMillis the trialMillis to set
	 */
	public void setTrialMillis(long trialMillis) {
		this.trialMillis = trialMillis;
	}

	/**
	 * @return the subsMillis
	 */
	public long getSubsMillis() {
		return subsMillis;
	}

	/**
	 * @param subsMillis the subsMillis to set
	 */
	public void setSubsMillis(long subsMillis) {
		this.subsMillis = subsMillis;
	}

	/**
	 * @return the lockoutAt
	 */
	public long getLockoutAt() {
		return lockoutAt;
	}

	/**
	 * @param lockoutAt the lockoutAt to set
	 */
	public void setLockoutAt(long lockoutAt) {
		this.lockoutAt = lockoutAt;
	}

	/**
	 * @return the vbPhraseId
	 */
	public int getVbPhraseId() {
		return vbPhraseId;
	}

	/**
	 * @param vbPhraseId the vbPhraseId to set
	 */
	public void setVbPhraseId(int vbPhraseId) {
		this.vbPhraseId = vbPhraseId;
	}

	/**
	 * @return the vbPhraseText
	 */
	public String getVbPhraseText() {
		return vbPhraseText;
	}

	/**
	 * @param vbPhraseText the vbPhraseText to set
	 */
	public void setVbPhraseText(String vbPhraseText) {
		this.vbPhraseText = vbPhraseText;
	}

	/**
	 * @return the vbEngine
	 */
	public String getVbEngine() {
		return vbEngine;
	}

	/**
	 * @param vbEngine the vbEngine to set
	 */
	public void setVbEngine(String vbEngine) {
		this.vbEngine = vbEngine;
	}

	/**
	 * @return the vbEnrolled
	 */
	public boolean isVbEnrolled() {
		return vbEnrolled;
	}

	/**
	 * @param vbEnrolled the vbEnrolled to set
	 */
	public void setVbEnrolled(boolean vbEnrolled) {
		this.vbEnrolled = vbEnrolled;
	}

	/**
	 * @return the vbEncryptedKey
	 */
	public String getVbEncryptedKey() {
		return vbEncryptedKey;
	}

	/**
	 * @param vbEncryptedKey the vbEncryptedKey to set
	 */
	public void setVbEncryptedKey(String vbEncryptedKey) {
		this.vbEncryptedKey = vbEncryptedKey;
	}

	/**
	 * @return the ppEnrolled
	 */
	public boolean isPpEnrolled() {
		return ppEnrolled;
	}

	/**
	 * @param ppEnrolled the ppEnrolled to set
	 */
	public void setPpEnrolled(boolean ppEnrolled) {
		this.ppEnrolled = ppEnrolled;
	}
	/**
	 * @return the ppPatternTypeJson
	 */
	public String getPpPatternTypeJson() {
		return ppPatternTypeJson;
	}

	/**
	 * @param ppPatternTypeJson the ppPatternTypeJson to set
	 */
	public void setPpPatternTypeJson(String ppPatternTypeJson) {
		this.ppPatternTypeJson = ppPatternTypeJson;
	}

	/**
	 * @return the ppEncryptedKey
	 */
	public String getPpEncryptedKey() {
		return ppEncryptedKey;
	}

	/**
	 * @param ppEncryptedKey the ppEncryptedKey to set
	 */
	public void setPpEncryptedKey(String ppEncryptedKey) {
		this.ppEncryptedKey = ppEncryptedKey;
	}

	/**
	 * @return the activeSubscription
	 */
	public boolean isActiveSubscription() {
		return activeSubscription;
	}

	/**
	 * @param activeSubscription the activeSubscription to set
	 */
	public void setActiveSubscription(boolean activeSubscription) {
		this.activeSubscription = activeSubscription;
	}

	
}
