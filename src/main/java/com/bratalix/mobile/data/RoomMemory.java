/*
 * ORMLite-mapped row linking a roomId to a memoryId and a target id under its own generated key;
 * nothing prevents duplicate links.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "room_memory")
public class RoomMemory {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long roomId;
	@DatabaseField
	public int memoryId;
	@DatabaseField
	public int targetId;
}
