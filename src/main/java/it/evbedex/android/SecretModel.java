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
		// All keys are read inside one try block. The first missing or mistyped key stops parsing,
		// and every field after it stays null.
		try {
			id = secret.getString("id");
			permalink = secret.getString("permalink");
			code = secret.getString("code");
			url = secret.getString("url");
			socialUrl = secret.getString("social_url");
			message = secret.getString("message");
			age = secret.getString("age");
			gender = secret.getString("gender");
			votes = secret.getString("votes");
			date = secret.getString("date");
			time = secret.getString("time");
			timeAgo = secret.getString("time_ago");
			commentsUrl = secret.getString("comments_url");
			comments = secret.getString("comments_count");
			isVotedDown = secret.getBoolean("is_voted_down");
			isVotedUp = secret.getBoolean("is_voted_up");
		} catch (JSONException e) {
		}
		
		// Defaults the flags to false when parsing stopped before them, so code that unboxes them
		// does not throw.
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
	 * Gender "1" maps to "Uomo" and any other number to "Donna". A null or non-numeric gender
	 * throws NumberFormatException.
	 */
	public String genderName() {
		return Integer.parseInt(gender) == 1 ? "Uomo" : "Donna";		
	}
	
	public Integer getHeaderBackground() {
		return Integer.parseInt(gender) == 1 ? R.drawable.secret_header_male : R.drawable.secret_header_female;		
	}
}
