/*
 * Read-only holder of a server's three strings; it declares no setters and no parser.
 */
package com.dornetor.sdk.pgbase.data;

/**
 * A game server: its internal code, its game-side code and its name.
 */
public class ServerVO {

	private String code;
	private String code2;
	private String name;

	public String getCode() {
		return code;
	}

	public String getCode2() {
		return code2;
	}

	public String getName() {
		return name;
	}
}
