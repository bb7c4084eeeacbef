/*
 * Holds an immutable pair of a user id and a server id, which the constructor sets once and the
 * two getters only read.
 */
package com.syrevo.mof.sdk.dornetor;

/**
 * What the game asks to pay for: the role (user) id and the game server id.
 */
public class PayInfo {
	
	private final String userId;
	private final String serverId;
	
	public PayInfo(String userId, String serverId) {
		this.userId = userId;
		this.serverId = serverId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getServerId() {
		return serverId;
	}
}
