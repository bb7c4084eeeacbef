/*
 * Parses a reply whose "data" holds a url; the url stays null without a data object and is empty
 * when data lacks the key.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAccessResultVO extends BaseResultVO {

	private String url;

	public String getUrl() {
		return url;
	}

	public static PaymentAccessResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		PaymentAccessResultVO vo = new PaymentAccessResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.url = data.optString("url");
		}
		return vo;
	}
}
