/*
 * Parses a JSON response into a result whose code of 1 means success and whose data is an optional
 * JSON array, then lets the base class read its own fields from the same parsed object.
 */
package com.dornetor.sdk.mof.widget;

import com.dornetor.sdk.pgbase.data.BaseResultVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayResultVO extends BaseResultVO {

	private int code;
	private JSONArray data;

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	public boolean isValid() {
		return code == 1;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}

	public JSONArray getData() {
		return data;
	}

	/**
	 * A malformed string is printed and swallowed before any field is set, so the caller gets a
	 * result with code 0 and null data, which isValid rejects.
	 */
	public static ArrayResultVO fromJson(String jsonstr) {
		ArrayResultVO vo = new ArrayResultVO();
		try {
			JSONObject json = new JSONObject(jsonstr);
			vo.code = json.optInt("code");
			vo.data = json.optJSONArray("data");
			vo.fromJSON(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vo;
	}
}
