/*
 * Parses the account login reply, with internalId and adUrl read at the top level by the inherited
 * fromJSON.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DornetorLoginResultVO extends GoogleAuthResultVO {

	public static DornetorLoginResultVO fromJson(String jsonstr) throws JSONException {
		DornetorLoginResultVO vo = new DornetorLoginResultVO();
		vo.fromJSON(new JSONObject(jsonstr));
		return vo;
	}
}
