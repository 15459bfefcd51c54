/*
 * ORMLite-mapped post_data row with a generated local key separate from postId. The nested
 * PostData list, praise users, media list and simpleUser have no DatabaseField, so they are not
 * stored and must be filled separately after a load.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "post_data")
public class PostData implements Serializable {

	private static final long serialVersionUID = -7201948378934661014L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long postId;
	@DatabaseField
	public int memoryId;
	@DatabaseField
	public int userId;
	@DatabaseField
	public long createTime;
	@DatabaseField
	public String content;
	@DatabaseField(defaultValue = "0")
	public int praiseCount;
	@DatabaseField(defaultValue = "0")
	public long replyPostId;
	@DatabaseField
	public int replyUserId;
	@DatabaseField
	public boolean isFavorite;
	@DatabaseField
	public boolean isPublic;
	@DatabaseField
	public int materialType;
	public List<PostData> commentList;  // Post
	public List<SimpleUser> praiseList; // SimpleUser
	public List<MultiMedia> multiMediaList; // MultiMedia
	public SimpleUser simpleUser;
}
