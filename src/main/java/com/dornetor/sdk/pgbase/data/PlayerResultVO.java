/*
 * Parses playerId and loginToken from "data" after the base code and message are read. With no
 * data object, both stay null even when isSuccess is true.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerResultVO extends BaseResultVO {

	private String playerId;
	private String loginToken;

	public String getPlayerId() {
		return playerId;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public static PlayerResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		PlayerResultVO vo = new PlayerResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.playerId = data.optString("playerId");
			vo.loginToken = data.optString("loginToken");
		}
		return vo;
	}
}
