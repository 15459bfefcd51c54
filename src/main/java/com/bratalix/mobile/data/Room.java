/*
 * ORMLite-mapped room row keyed by an assigned roomId that the caller must set before saving;
 * clazzId defaults to 0 in the schema.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "room")
public class Room implements Serializable {

	private static final long serialVersionUID = 11234912384078L;
	@DatabaseField(id = true)
	public long roomId;
	@DatabaseField
	public String roomName;
	@DatabaseField(defaultValue = "0")
	public int clazzId;
	@DatabaseField
	public long createTime;
	@DatabaseField
	public int roomType;
	@DatabaseField
	public long check_code;
}
