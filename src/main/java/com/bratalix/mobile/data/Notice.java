/*
 * ORMLite-mapped notice row keyed by an assigned keyId, holding one notice's content, file data
 * and status flags, with INBOX and OUTBOX as plain constants. Member ids are kept as
 * comma-separated strings, and the getters count or parse them by splitting on commas.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "notice")
public class Notice implements Serializable {

	private static final long serialVersionUID = -7219907364848903035L;
	
	public static final int INBOX=0;
	public static final int OUTBOX=1;
	@DatabaseField(id = true)
	public long keyId;
	@DatabaseField
	public long noticeId;
	@DatabaseField
	public String fileName;
	@DatabaseField
	public long createTime;
	@DatabaseField
	public String fileUri;
	@DatabaseField
	public String nextFileUri;
	@DatabaseField
	public String fileKey;
	@DatabaseField
	public String filePath;
	@DatabaseField
	public String nextFilePath;
	@DatabaseField
	public String content;
	@DatabaseField(defaultValue="1")
	public int messageType;			// 1. SEND 发送中. 2. NORMAL 已发送. 删除. 
	/**
	 * Type codes here start at 0 for text, unlike Message.type where text is 1.
	 */
	@DatabaseField(defaultValue="0")
	public int type;				// 0-文字, 1-语音, 2-图片
	@DatabaseField
	public String memoryIds;		// 发送和接收的Ids, 以逗号分隔
	@DatabaseField(defaultValue="0")
	public int unread;				// 消息是否未读(发件箱中) 0 - 已读(默认) ; 1 - 未读
	@DatabaseField(defaultValue="0")
	public int audioTime;			// 录音时间 (s)
	@DatabaseField(defaultValue="0")
	public int total;
	@DatabaseField(defaultValue="0")
	public int delete;			// 0 - 正常, 1 - 删除
	@DatabaseField
	public int myMemoryId;			// 发送者 MemoryId
	@DatabaseField
	public int oppositeMemoryId;	// 接受者 MemoryId
	@DatabaseField
	public String readMemoryIds;

	@DatabaseField
	public String unReadMemoryIds;

	/**
	 * Counts the comma-separated ids, so "3,5,9" gives 3; a null or empty field yields 0.
	 */
	public int getUnreadMemoryIdsCount() {
		if(unReadMemoryIds==null||unReadMemoryIds.isEmpty()){
			return 0;
		}else
			return unReadMemoryIds.split(",").length;
	}

	/**
	 * Returns the id at index pos after splitting; e.g. "3,5,9" with pos 2 gives 9. pos must be
	 * below getUnreadMemoryIdsCount(), a null field throws, and ",5" makes pos 0 an empty string
	 * that fails to parse.
	 */
	public int getUnreadMemoryIds(int pos) {
		return Integer.parseInt(unReadMemoryIds.split(",")[pos]);
	}

	public int getReadMemoryIdsCount() {
		if(readMemoryIds==null||readMemoryIds.isEmpty()){
			return 0;
		}else
			return readMemoryIds.split(",").length;
	}

	/**
	 * Same rules as the unread version: pos must be below getReadMemoryIdsCount().
	 */
	public int getReadMemoryIds(int pos) {
		return Integer.parseInt(readMemoryIds.split(",")[pos]);
	}
}
