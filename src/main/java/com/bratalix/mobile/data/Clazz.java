/*
 * ORMLite-mapped row of the clazz table, keyed by an assigned clazzId, with clazzType defaulting
 * to 0 in the schema.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "clazz")
public class Clazz implements Serializable {
	private static final long serialVersionUID = 5657646432022966990L;
	@DatabaseField(id = true)
	public int clazzId;
	@DatabaseField
	public String name;
	@DatabaseField
	public int memberCount;
	@DatabaseField
	public String pairs;
	@DatabaseField(defaultValue="0")
	public int clazzType;
	/**
	 * Neither this list nor isChecked has DatabaseField, so both exist only in memory.
	 */
	public List<Memory> memoryList;
	public boolean isChecked = false;
}
