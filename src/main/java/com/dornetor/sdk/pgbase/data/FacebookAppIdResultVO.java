/*
 * Parses a reply whose "data" object carries fbAppId. Without a data object, fbAppId stays null;
 * with data but no such key, it is an empty string.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAppIdResultVO extends BaseResultVO {

	private String fbAppId;

	public String getFbAppId() {
		return fbAppId;
	}

	public static FacebookAppIdResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		FacebookAppIdResultVO vo = new FacebookAppIdResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.fbAppId = data.optString("fbAppId");
		}
		return vo;
	}
}
