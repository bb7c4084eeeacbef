/*
 * Parses an orderNo from "data", returned by getOrdreNo; it is null without a data object and
 * empty when the key is missing.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebResultVO extends BaseResultVO {

	private String orderNo;

	public String getOrdreNo() {
		return orderNo;
	}

	public static WebResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		WebResultVO vo = new WebResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.orderNo = data.optString("orderNo");
		}
		return vo;
	}
}
