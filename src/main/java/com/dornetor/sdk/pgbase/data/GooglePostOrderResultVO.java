/*
 * Parses a reply that has only a code and a message; nothing under "data" is read.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePostOrderResultVO extends BaseResultVO {

	public static GooglePostOrderResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		GooglePostOrderResultVO vo = new GooglePostOrderResultVO();
		vo.fromJSON(json);
		return vo;
	}
}
