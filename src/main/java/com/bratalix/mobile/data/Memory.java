/*
 * ORMLite-mapped row of the memory table, one per member keyed by memoryId, holding profile text,
 * picture file URIs and sub-server connection fields. LoginUser extends it, so a column added here
 * also appears in login_user. No serialVersionUID is declared, so the JVM derives one from the
 * class shape, and changing fields makes previously serialized instances unreadable.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "memory")
public class Memory implements Serializable {

	/**
	 * Assigned rather than generated: the caller must set memoryId before saving, and two rows
	 * with the same id collide on the primary key.
	 */
	@DatabaseField(id = true)
	public int memoryId;
	@DatabaseField
	public String name;
	@DatabaseField
	public String nickName;
	@DatabaseField
	public boolean isChild;
	@DatabaseField
	public int clazzId;
	@DatabaseField
	public int sex;
	@DatabaseField
	public String profileTitle;
	@DatabaseField
	public String groupName;
	@DatabaseField
	public String orgName;
	@DatabaseField
	public String signature;
	@DatabaseField
	public String pairs;
	@DatabaseField
	public boolean relativeType;
	@DatabaseField
	public boolean is_followed;
	@DatabaseField
	public String fileKey;
	@DatabaseField
	public String fileUri;
	@DatabaseField
	public String nextFileUri;
	@DatabaseField
	public String authKey;
	@DatabaseField
	public String nameString;
	@DatabaseField
	public String headMinUri;
	/**
	 * Has no DatabaseField, so it is never stored and reads back as false after a load.
	 */
	public boolean isChecked = false;
	@DatabaseField
	public String subChannel;
	@DatabaseField
	public String subServerHost;
	@DatabaseField
	public String subServerPort;
	@DatabaseField
	public String subUsername;
	@DatabaseField
	public String subPassword;
	@DatabaseField
	public boolean activated;			//激活
	@DatabaseField
	//刚刚激活时自己看到的激活 true
	public boolean loggedOnRecently;	//别人看到的激活 false	
	/**
	 * Concatenates every field, stored or not; keep it in step when adding fields.
	 */
	@Override
	public String toString() {
		return "Memory [memoryId=" + memoryId + ", name=" + name
				+ ", nickName=" + nickName + ", isChild=" + isChild
				+ ", clazzId=" + clazzId + ", sex=" + sex + ", profileTitle="
				+ profileTitle + ", groupName=" + groupName + ", orgName="
				+ orgName + ", signature=" + signature + ", pairs=" + pairs
				+ ", relativeType=" + relativeType + ", is_followed="
				+ is_followed + ", fileKey=" + fileKey + ", fileUri="
				+ fileUri + ", nextFileUri=" + nextFileUri + ", authKey="
				+ authKey + ", nameString=" + nameString + ", headMinUri="
				+ headMinUri + ", isChecked=" + isChecked + ", subChannel="
				+ subChannel + ", subServerHost=" + subServerHost
				+ ", subServerPort=" + subServerPort + ", subUsername="
				+ subUsername + ", subPassword=" + subPassword + ", activated="
				+ activated + ", loggedOnRecently=" + loggedOnRecently + "]";
	}

}
