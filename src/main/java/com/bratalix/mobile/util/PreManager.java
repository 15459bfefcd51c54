/*
 * Process-wide wrapper over the default SharedPreferences that exposes typed getters and setters
 * for login flags, tokens, per-group bound lines, reminder settings and file paths. Many keys have
 * getCurrentMemoryId() appended, so those values belong to the current identity.
 * setCurrentMemoryId should therefore be called before them, or they read and write the "-1" slot.
 * Each setter commits synchronously, and each getter returns a fixed default when its key is
 * absent.
 */
package com.bratalix.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreManager {
	/**
	 * Lazily created single instance shared by all callers.
	 */
	private static PreManager preManager;
	private SharedPreferences mShare;

	private PreManager(Context context) {
		mShare = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; once it exists, the context
	 * argument of later calls is ignored.
	 */
	public synchronized static PreManager instance(Context context) {
		if (preManager == null) {
			preManager = new PreManager(context);
		}
		return preManager;
	}

	/***
	 * 是否自动登录
	 * 
	 * @param check
	 */
	public void saveAutoLogin(boolean check) {
		// commit() writes synchronously and returns whether it succeeded; every setter here
		// ignores that result.
		mShare.edit().putBoolean("autoLogin", check).commit();
	}
	public boolean getAutoLogin() {
		return mShare.getBoolean("autoLogin", false);
	}
	public void saveKeepPwd(boolean check) {
		mShare.edit().putBoolean("keep_password", check).commit();
	}

	public boolean getKeepPwd() {
		return mShare.getBoolean("keep_password", false);
	}
	/**保存类型
	 * @param strKey
	 * @param type
	 */
	public void saveType(String strKey,int type){
		mShare.edit().putInt(strKey, type).commit();
	}
	public int getType(String strKey){
		// Returns -1 when no int is stored under the given key.
		return mShare.getInt(strKey,-1);
	}
	public boolean getAttentionChanged() {
		// Defaults to true, so before any set it reports a change. The key has no separator, e.g.
		// current id 7 gives "attention_changed7".
		return mShare.getBoolean("attention_changed"+getCurrentMemoryId(), true);
	}
	public void setAttentionChanged(boolean changed) {
		mShare.edit().putBoolean("attention_changed"+getCurrentMemoryId(), changed).commit();
	}
	public void saveRemVisible(boolean isVisble) {
		mShare.edit().putBoolean("remvisible"+getCurrentMemoryId(), isVisble).commit();
	}
	public boolean getRemVisible() {
		return mShare.getBoolean("remvisible"+getCurrentMemoryId(), false);
	}
	
	
	public long getBoundLine(int groupId) {
		// The key is prefixed by group, e.g. group 3 gives "3_boundline"; an unset group returns
		// DEFAULT_BOUNDLINE (0).
		return mShare.getLong(groupId+"_boundline", SysConstants.DEFAULT_BOUNDLINE);
	}

	public void setBoundLine(int groupId, long boundline) {
		mShare.edit().putLong(groupId+"_boundline", boundline).commit();
	}
	
	public long getNoticeBoundLine(int groupId) {
		// Kept under a separate key from the plain bound line, so the two values advance
		// independently per group.
		return mShare.getLong(groupId+"_noticeboundline", SysConstants.DEFAULT_BOUNDLINE);
	}

	public void setNoticeBoundLine(int groupId, long boundline) {
		mShare.edit().putLong(groupId+"_noticeboundline", boundline).commit();
	}
	
	public String getAuthKey() {
		return mShare.getString("AuthKey", "");
	}
	public void setAuthKey(String AuthKey) {
		mShare.edit().putString("AuthKey", AuthKey).commit();
	}
	public long getSleepTime() {
		// Returns 10000 until a value is stored.
		return mShare.getLong("sleep_time", 10000);
	}
	
	public void setSleepTime(long sleepTime) {
		mShare.edit().putLong("sleep_time", sleepTime).commit();
	}
	
	
	public void setDeviceToken(String deviceToken) {
		mShare.edit().putString("device_token", deviceToken).commit();
	}
	
	public String getDeviceToken() {
		return mShare.getString("device_token", "");
	}
	
	/**
	 * Unlike the other identity-scoped keys, the caller supplies the identity string, so any
	 * identity's UUID can be read or written.
	 */
	public void setUUID(String uuid, String currentMemoryId) {
		mShare.edit().putString("mqtt_uuid"+currentMemoryId, uuid).commit();
	}
	
	public String getUUID(String currentMemoryId) {
		return mShare.getString("mqtt_uuid"+currentMemoryId, "");
	}
	
	public void setIsChild(boolean isChild) {
		mShare.edit().putBoolean("is_child", isChild).commit();
	}
	
	public boolean isChild() {
		return mShare.getBoolean("is_child", false);
	}

	
	public int getCurrentMemoryId() {
		// -1 when no identity is stored; every scoped key then ends in "-1".
		return mShare.getInt("current_memory_id", -1);
	}

	public void setCurrentMemoryId(int current_memory_id) {
		mShare.edit().putInt("current_memory_id", current_memory_id).commit();
	}

	/**
	 * 获取上次使用的身份ID
	 * @return
	 */
	public int getLastMemoryId() {
		// Stored separately from the current id, so both can be held at once.
		return mShare.getInt("last_memory_id", -1);
	}

	public void setLastMemoryId(int last_memory_id) {
		mShare.edit().putInt("last_memory_id", last_memory_id).commit();
	}

	public void setOrganization(String organization_name) {
		mShare.edit().putString("organization_name", organization_name).commit();
	}

	public String getOrganization() {
		return mShare.getString("organization_name", "");
	}
	public void setUpdateJson(String updateJson){
		mShare.edit().putString("update_json", updateJson).commit();
	}
	public String getUpdateJson(){
		return mShare.getString("update_json", "");
	}
	
	public void setRememberBgPath(String fileString){
		mShare.edit().putString("remember_bg_"+getCurrentMemoryId(), fileString).commit();
	}
	public String getRememberBgPath(){
		return mShare.getString("remember_bg_"+getCurrentMemoryId(), "");
	}
	public void setSoncircleBgPath(String fileString){
		mShare.edit().putString("soncircle_bg_"+getCurrentMemoryId(), fileString).commit();
	}
	public String getSoncircleBgPath(){
		return mShare.getString("soncircle_bg_"+getCurrentMemoryId(), "");
	}
	
	public boolean isLogin(){
		return mShare.getBoolean("is_login_pre", false);
	}
	public void setLogin(boolean isLogin){
		mShare.edit().putBoolean("is_login_pre",isLogin).commit();
	}
	
	public long getChatRoomId(){
		// The room id is global and defaults to 0, while the group room id below is scoped per
		// identity.
		return mShare.getLong("room_id", 0);
	}
	
	public void setChatRoomId(long room_id){
		mShare.edit().putLong("room_id",room_id).commit();
	}
	public long getGroupChatRoomId(){
		return mShare.getLong("group_room_id_"+getCurrentMemoryId(), 0);
	}
	
	public void setGroupRoomId(long room_id){
		mShare.edit().putLong("group_room_id_"+getCurrentMemoryId(),room_id).commit();
	}
	
	public void setNewMsgRemind(boolean isChecked){
		mShare.edit().putBoolean("msg_remind_"+getCurrentMemoryId(),isChecked).commit();
	}
	
	public boolean getNewMsgRemind(){
		// All three reminder switches default to true until set for the current identity.
		return mShare.getBoolean("msg_remind_"+getCurrentMemoryId(),true);
	}
	
	public void setMsgVoiceRemind(boolean isChecked){
		mShare.edit().putBoolean("msg_voice_remind_"+getCurrentMemoryId(),isChecked).commit();
	}
	
	public boolean getMsgVoiceRemind(){
		return mShare.getBoolean("msg_voice_remind_"+getCurrentMemoryId(), true);
	}
	
	public void setMsgShakeRemind(boolean isChecked){
		mShare.edit().putBoolean("msg_shake_remind_"+getCurrentMemoryId(),isChecked).commit();
	}
	
	public boolean getMsgShakeRemind(){
		return mShare.getBoolean("msg_shake_remind_"+getCurrentMemoryId(), true);
	}
	public boolean getClean(){
		return mShare.getBoolean("clean", false);
	}
	
	public void setClean(boolean isClean){
		mShare.edit().putBoolean("clean",isClean).commit();
	}
	
	public void setMsgDisturb(int time){
		mShare.edit().putInt("msg_remind_disturb_"+getCurrentMemoryId(),time).commit();
	}
	public int getMsgDisturb(){
		// Defaults to 0 for an identity that has never stored a value.
		return mShare.getInt("msg_remind_disturb_"+getCurrentMemoryId(),0);
	}
	public int getMyclazz(){
		// No separator before the id, e.g. id 12 gives "my_clazz12"; returns -1 if unset.
		return mShare.getInt("my_clazz"+getCurrentMemoryId(),-1);
	}
	public void setMyclazz(int clazz){
		mShare.edit().putInt("my_clazz"+getCurrentMemoryId(), clazz).commit();
	}
	public long getDownloadId() {
		return mShare.getLong("DownloadId", -1);
	}
	public void setDownloadId(long downId) {
		mShare.edit().putLong("DownloadId", downId).commit();
	}
	
	public int getPermission(){
		// Returns -1 when no permission is stored for the current identity.
		return mShare.getInt("permission_"+getCurrentMemoryId(), -1);
	}
	public void setPermission(int permission){
		mShare.edit().putInt("permission_"+getCurrentMemoryId(),permission).commit();
	}
	public void setChangeHeadPath(String fileString){
		// Not scoped to an identity, so one path is shared by all identities.
		mShare.edit().putString("change_head_path", fileString).commit();
	}
	public String getChangeHeadPath(){
		return mShare.getString("change_head_path", "");
	}
}
