/*
 * A plain holder of string fields describing the device, the player and the game build, filled and
 * read through its getters and setters; the native layer returns an instance of it from
 * Cocos2dxNativeInterface.nativeGetExceptionInfo.
 */
package org.cocos2dx.lib;

/**
 * Every field starts as null and the setters store values as given without checks, so readers must
 * handle null for anything that was never set.
 */
public class Cocos2dxExceptionInfo {
	private String deviceId;// 设备唯一ID
	private String deviceModel;// 设备型号
	private String softwareVersion;// 系统版本
	private String userMemory;// 内存占用量
	private String userCPU;// CPU占用量
	private String netInfo;// 网络状况
	
	private String roleID;// 角色id
	private String serverID;// 玩家所在的服务器id
	private String roleWhereId;// 角色所在的id:战斗，竞技场，世界boss
	private String gamePlatform;// 游戏平台id:android,ios
	private String gameChannel;// 游戏渠道id:
	private String gameVersion;// 游戏版本号
	/**
	 * Kept as a string, unlike the long held by Cocos2dxApplication, so any conversion is up to
	 * whoever fills it.
	 */
	private String currentTimeMillis;// 从 1970 Java 到现在的毫秒数
	private String roleLvl;// 角色等级

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getUserMemory() {
		return userMemory;
	}

	/**
	 * The parameter name differs from the field, but the value lands in userMemory and
	 * getUserMemory returns it.
	 */
	public void setUserMemory(String useMemory) {
		this.userMemory = useMemory;
	}

	public String getUserCPU() {
		return userCPU;
	}

	/**
	 * Same pattern: the value is stored in userCPU and read back by getUserCPU.
	 */
	public void setUserCPU(String useCPU) {
		this.userCPU = useCPU;
	}

	public String getNetInfo() {
		return netInfo;
	}

	public void setNetInfo(String netInfo) {
		this.netInfo = netInfo;
	}

	public String getRoleID() {
		return roleID;
	}

	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getRoleWhereId() {
		return roleWhereId;
	}

	public void setRoleWhereId(String roleWhereId) {
		this.roleWhereId = roleWhereId;
	}

	public String getGamePlatform() {
		return gamePlatform;
	}

	public void setGamePlatform(String gamePlatform) {
		this.gamePlatform = gamePlatform;
	}

	public String getGameChannel() {
		return gameChannel;
	}

	public void setGameChannel(String gameChannel) {
		this.gameChannel = gameChannel;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public String getCurrentTimeMillis() {
		return currentTimeMillis;
	}

	public void setCurrentTimeMillis(String currentTimeMillis) {
		this.currentTimeMillis = currentTimeMillis;
	}

	public String getRoleLvl() {
		return roleLvl;
	}

	public void setRoleLvl(String roleLvl) {
		this.roleLvl = roleLvl;
	}
}
