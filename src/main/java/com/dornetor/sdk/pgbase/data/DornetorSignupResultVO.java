package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DornetorSignupResultVO extends BaseResultVO {

	private String internalId;
	private String adUrl;

	public String getInternalId() {
		return internalId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public static DornetorSignupResultVO fromJson(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		DornetorSignupResultVO vo = new DornetorSignupResultVO();
		vo.fromJSON(json);
		vo.internalId = json.optString("internalId");
		vo.adUrl = json.optString("adUrl");
		return vo;
	}
}
