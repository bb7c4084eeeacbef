/*
 * Holds the code and message that every reply carries. Subclasses either override fromJSON to add
 * top-level fields, or call it and then read "data" themselves.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API reply: {"code":1, "message":"...", "data":{...}}. code 1 is success; otherwise message
 * explains. Subclasses read their fields at the top level (fromJson) or from "data" (fromJson_2).
 */
public class BaseResultVO {

	private int code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return getCode() == 1;
	}

	public void fromJSON(JSONObject json) {
		// optInt gives 0 for a missing or non-numeric code, so such a reply counts as a failure;
		// optString gives "" for a missing message.
		setCode(json.optInt("code"));
		message = json.optString("message");
	}

	public static BaseResultVO fromJson(String jsonstr) throws JSONException {
		BaseResultVO vo = new BaseResultVO();
		vo.fromJSON(new JSONObject(jsonstr));
		return vo;
	}
}
