/*
 * Parses a reply that has only a code and a message; nothing under "data" is read.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CPACompleteResultVO extends BaseResultVO {

	public static CPACompleteResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		CPACompleteResultVO vo = new CPACompleteResultVO();
		vo.fromJSON(json);
		return vo;
	}
}
