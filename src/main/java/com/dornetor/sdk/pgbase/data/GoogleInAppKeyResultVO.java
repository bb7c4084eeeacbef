/*
 * Parses a reply that carries googleAppId inside "data". Without a data object the id stays null;
 * with data but no such key, it is an empty string.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppKeyResultVO extends BaseResultVO {

	private String googleAppId;

	public String getGoogleAppId() {
		return googleAppId;
	}

	public static GoogleInAppKeyResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		GoogleInAppKeyResultVO vo = new GoogleInAppKeyResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.googleAppId = data.optString("googleAppId");
		}
		return vo;
	}
}
