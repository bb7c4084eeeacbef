/*
 * Parses the account signup reply, with internalId and adUrl read at the top level by the
 * inherited fromJSON.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DornetorSignupResultVO extends GoogleAuthResultVO {

	public static DornetorSignupResultVO fromJson(String jsonstr) throws JSONException {
		DornetorSignupResultVO vo = new DornetorSignupResultVO();
		vo.fromJSON(new JSONObject(jsonstr));
		return vo;
	}
}
