/*
 * Adds internalId and adUrl, read at the top level, by overriding fromJSON, so the login and
 * signup subclasses inherit this parsing and only add their own fromJson.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign-in reply: the member's internal id and the ad page to show, if any. The account login
 * and signup replies have the same shape.
 */
public class GoogleAuthResultVO extends BaseResultVO {

	private String internalId;
	private String adUrl;

	public String getInternalId() {
		return internalId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	@Override
	public void fromJSON(JSONObject json) {
		super.fromJSON(json);
		// optString returns "" for a missing key, so an absent adUrl is empty rather than null,
		// which FacebookAuthTask tests with isEmpty.
		internalId = json.optString("internalId");
		adUrl = json.optString("adUrl");
	}

	public static GoogleAuthResultVO fromJson(String jsonstr) throws JSONException {
		GoogleAuthResultVO vo = new GoogleAuthResultVO();
		vo.fromJSON(new JSONObject(jsonstr));
		return vo;
	}
}
