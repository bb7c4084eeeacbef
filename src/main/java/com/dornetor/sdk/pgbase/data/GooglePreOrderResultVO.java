/*
 * Parses a reply with an orderNo inside "data"; it is null when data is absent and empty when the
 * key is missing.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePreOrderResultVO extends BaseResultVO {

	private String orderNo;

	public String getOrderNo() {
		return orderNo;
	}

	public static GooglePreOrderResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		GooglePreOrderResultVO vo = new GooglePreOrderResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.orderNo = data.optString("orderNo");
		}
		return vo;
	}
}
