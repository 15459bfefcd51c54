/*
 * ORMLite-mapped multi_media row attaching a file URI and next-file URI to a target id under a
 * generated local key; the static MSG_TYPE and POST_TYPE constants are not columns.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "multi_media")
public class MultiMedia {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long targetId;
	@DatabaseField
	public int meidaType;
	@DatabaseField
	public int materialType;
	@DatabaseField
	public String fileUri;
	@DatabaseField
	public String nextFileUri;
	
	
	public final static int MSG_TYPE = 0;
	public final static int POST_TYPE = 1;
}
