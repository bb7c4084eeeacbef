/*
 * Reads email, name and gender from the top level of the JSON, with no code field and no base
 * class. Each missing key yields an empty string, and malformed JSON throws JSONException.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google's userinfo reply.
 */
public class GoogleProfileVO {

	private String email;
	private String name;
	private String gender;

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public static GoogleProfileVO fromJson(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		GoogleProfileVO vo = new GoogleProfileVO();
		vo.email = json.optString("email");
		vo.name = json.optString("name");
		vo.gender = json.optString("gender");
		return vo;
	}
}
