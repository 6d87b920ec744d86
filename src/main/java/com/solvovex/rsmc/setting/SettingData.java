/*
 * A process-wide holder of recognition settings. updateData reloads every field from the "setting"
 * SharedPreferences file, and a missing key falls back to the same default the field starts with.
 * Nothing here writes preferences. Whoever saves settings must use these key constants and then
 * call updateData, or the getters keep returning older values.
 */
package com.solvovex.rsmc.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 识别参数设置, kept in the SharedPreferences file "setting".
 */
public class SettingData {
	/**
	 * The file name and keys must match those used by the code that saves settings.
	 */
	public static final String PREFS = "setting";
	public static final String SERVER_ADDR = "serverAddr";
	public static final String THRESHOLD = "threshold";
	public static final String NATIVE_THRESHOLD = "nativeThreshold";
	public static final String TIMEOUT = "timeout";
	public static final String POSE_NUM = "poseNum";
	public static final String ALIVE_LEVEL = "aliveLevel";
	public static final String ALIVE = "alive";
	public static final String VOICE = "voice";
	public static final String PASSWORD = "password";

	private static SettingData instance = null;

	/**
	 * These values are in effect until updateData first runs, and they equal its fallbacks.
	 */
	private String serverAddr = "localhost:8080";
	private float threshold = 0.7f;
	private float nativeThreshold = 0.7f;
	private int timeout = 30;
	private int poseNum = 3;
	private int aliveLevel = 1;
	private boolean alive = true;
	private boolean voice = true;
	private String password = "111111";

	private SettingData() {
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized SettingData getInstance() {
		if (instance == null) {
			instance = new SettingData();
		}
		return instance;
	}

	/**
	 * Every field is overwritten. A key saved under another type makes the typed getter throw a
	 * ClassCastException.
	 */
	public void updateData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		serverAddr = sp.getString(SERVER_ADDR, "localhost:8080");
		threshold = sp.getFloat(THRESHOLD, 0.7f);
		nativeThreshold = sp.getFloat(NATIVE_THRESHOLD, 0.7f);
		timeout = sp.getInt(TIMEOUT, 30);
		poseNum = sp.getInt(POSE_NUM, 3);
		aliveLevel = sp.getInt(ALIVE_LEVEL, 1);
		alive = sp.getBoolean(ALIVE, true);
		voice = sp.getBoolean(VOICE, true);
		password = sp.getString(PASSWORD, "111111");
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public float getThreshold() {
		return threshold;
	}

	public float getNativeThreshold() {
		return nativeThreshold;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPoseNum() {
		return poseNum;
	}

	public int getAliveLevel() {
		return aliveLevel;
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isVoice() {
		return voice;
	}

	/** 查询认证历史时登录识别服务器的密码 */
	public String getPassword() {
		return password;
	}
}
