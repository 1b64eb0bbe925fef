/*
 * Constants shared across the app. Request codes tag activity results, broadcast action strings
 * link the session's broadcasts to the screens' receivers, and log tags and an intent extra key
 * are defined here too. The class is final and every member is a static constant.
 */
package com.lorriza.blelocks;

public final class AppConstants {

	//Group Request
	public static final int REQ_GROUP_EDIT = 3;
	public static final int REQ_GROUP_DELETE = 1;

	/**
	 * Broadcast action names. LockGattCallback sends them through broadcastAction, and the
	 * receivers compare getAction() to them with equals, so the text must match on both sides.
	 */
	public static final String ACTION_GATT_CONNECTED="com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED="com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_HISTORY_UPDATED="ACTION_HISTORY_UPDATED";
	public static final String ACTION_HISTORY_READ="ACTION_HISTORY_READ";
	public static final String ACTION_LOCK_STATE_UPDATED="ACTION_LOCK_STATE_UPDATED";
	public static final String ACTION_LOCK_STATE_OK="ACTION_LOCK_STATE_OK";
	public static final String ACTION_LOCK_STATE_NOT_OK="ACTION_LOCK_STATE_NOT_OK";
	public static final String ACTION_LOCK_STATE_BLOCKED="ACTION_LOCK_STATE_BLOCKED";
	public static final String ACTION_LOCK_UPDATE_OK="ACTION_LOCK_UPDATE_OK";
	public static final String ACTION_ADMIN_KEY_OK="ACTION_ADMIN_KEY_OK";
	public static final String ACTION_ADMIN_KEY_NOT_OK="ACTION_ADMIN_KEY_NOT_OK";
	public static final String ACTION_ADMIN_KEYS_SUCCESS="ACTION_ADMIN_KEYS_SUCCESS";
	public static final String ACTION_ADMIN_KEYS_ERROR="ACTION_ADMIN_KEYS_ERROR";

	public static final String LOGTAG_CORE = "PS::Lock(core)";
	public static final String LOGTAG_LOCKDETAIL = "LockDetailActivity";

	/**
	 * Intent extra key under which the admin verification screen receives the lock's address.
	 */
	public static final String EXTRA_LOCK_ADDRESS = "lockAddress";

	// Lock Activity Result
	public static final int REQ_VERIFY_ADMIN = 2;
}
