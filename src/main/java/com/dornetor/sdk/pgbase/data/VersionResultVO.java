/*
 * Parses hasNewVersion from "data"; optBoolean yields false when the key or the data object is
 * missing, so such a reply reads as no new version.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionResultVO extends BaseResultVO {

	private boolean hasNewVersion;

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public static VersionResultVO fromJson_2(String jsonstr) throws JSONException {
		JSONObject json = new JSONObject(jsonstr);
		VersionResultVO vo = new VersionResultVO();
		vo.fromJSON(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			vo.hasNewVersion = data.optBoolean("hasNewVersion");
		}
		return vo;
	}
}
