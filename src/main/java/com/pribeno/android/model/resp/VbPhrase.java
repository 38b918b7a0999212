package com.pribeno.android.model.resp;

import com.google.gson.annotations.SerializedName;

/**
 * One phrase of the service's phrase list, spoken for voice enrolment.
 */
public class VbPhrase {

	@SerializedName("id")
	private int id;
	@SerializedName("text")
	private String text;
	
	public int getId() {
		return id;
	}
	public String getText() {
		return text;
	}
	
}
