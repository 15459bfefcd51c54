/*
 * ORMLite-mapped simple_user row with a compact member profile; its key id is assigned, not
 * generated, and is a column separate from memoryId.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "simple_user")
public class SimpleUser {

	@DatabaseField(id = true)
	public int id;
	@DatabaseField
	public int memoryId;
	@DatabaseField
	public String name;
	@DatabaseField
	public String fileUri;
	@DatabaseField
	public String nextFileUri;
	@DatabaseField
	public int sex;
	@DatabaseField
	public String nickName;
	@DatabaseField
	public int relativeType;	//若身份为宝宝，尤其需要设置此属性，表明是THE MY 本人还是THE MY 的OTHER 宝宝
}
