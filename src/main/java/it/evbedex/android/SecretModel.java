package it.evbedex.android;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so a secret can travel in Intent extras between activities.
 */
public class SecretModel implements Serializable {
	public String id;
	public String permalink;
	public String code;
	public String url;
	public String socialUrl;
	public String message;
	public String age;
	public String gender;
	public String votes;
	public String date;
	public String time;
	public String timeAgo;
	public String commentsUrl;
	public String comments;
	public Boolean isVotedDown;
	public Boolean isVotedUp;
	
	
	public SecretModel(JSONObject secret) {
		// Only id is required: without it parsing stops and every field stays null. A missing
		// optional key reads as "" (false for the flags), so the fields after it are still read.
		try {
			id = secret.getString("id");
			permalink = secret.optString("permalink");
			code = secret.optString("code");
			url = secret.optString("url");
			socialUrl = secret.optString("social_url");
			message = secret.optString("message");
			age = secret.optString("age");
			gender = secret.optString("gender");
			votes = secret.optString("votes");
			date = secret.optString("date");
			time = secret.optString("time");
			timeAgo = secret.optString("time_ago");
			commentsUrl = secret.optString("comments_url");
			comments = secret.optString("comments_count");
			isVotedDown = secret.optBoolean("is_voted_down");
			isVotedUp = secret.optBoolean("is_voted_up");
		} catch (JSONException e) {
		}
		
		// Defaults the flags to false when parsing stopped before them, that is without an id, so
		// code that unboxes them does not throw.
		if(isVotedDown == null) isVotedDown = false;
		if(isVotedUp == null) isVotedUp = false;
	}
	
	public void voteDown() {
		isVotedDown = true;
		isVotedUp = false;
	}
	
	public void voteUp() {
		isVotedDown = false;
		isVotedUp = true;
	}
	
	/**
	 * Gender "1" (SecretPostActivity.GENDER_MALE) maps to "Uomo" and any other number to "Donna".
	 * A null or non-numeric gender throws NumberFormatException.
	 */
	public String genderName() {
		return Integer.parseInt(gender) == SecretPostActivity.GENDER_MALE ? "Uomo" : "Donna";		
	}
	
	public Integer getHeaderBackground() {
		return Integer.parseInt(gender) == SecretPostActivity.GENDER_MALE ? R.drawable.secret_header_male : R.drawable.secret_header_female;		
	}
}
