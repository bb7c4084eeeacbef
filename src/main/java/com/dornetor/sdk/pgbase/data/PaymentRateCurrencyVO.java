/*
 * Parses currency and rate from "data", both kept as text; for example, "rate":1.5 gives "1.5".
 * Both stay null when data is absent.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRateCurrencyVO extends BaseResultVO {

	private String currency;
	private String rate;

	public String getCurrency() {
		return currency;
	}

	public String getRate() {
		return rate;
	}

	public static PaymentRateCurrencyVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		PaymentRateCurrencyVO vo = new PaymentRateCurrencyVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.currency = data.optString("currency");
			vo.rate = data.optString("rate");
		}
		return vo;
	}
}
