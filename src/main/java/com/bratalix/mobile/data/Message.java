/*
 * ORMLite-mapped row of the message table, one chat message with sender and receiver ids, room,
 * optional text or file data and several integer status codes whose meanings the trailing comments
 * give. Columns with defaultValue use it as the column default in the schema. Fields without
 * DatabaseField live only on the in-memory object and are gone after a reload.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "message")
public class Message implements Serializable {

	private static final long serialVersionUID = -8815728258505724777L;
	/**
	 * Local auto-increment key filled in by ORMLite on create; msgId is a separate column with no
	 * key or uniqueness constraint, so the same msgId can appear in several rows.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long msgId;
	@DatabaseField
	public long roomId;
	@DatabaseField
	public int postMemoryId;
	@DatabaseField
	public int acceptMemoryId;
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
	/**
	 * messageType and message_type are distinct columns: the first holds the send state, the
	 * second the push kind listed below.
	 */
	@DatabaseField(defaultValue="1")
	public int messageType;			// 1. SEND 发送中. 2. NORMAL 已发送. 删除. 
	@DatabaseField
	public int sendStatus;			// 0. 发送成功, 1.发送失败, 2.发送消息中, 3. 表示没有后继信息
	@DatabaseField
	public int type;				// 1-文字, 2-语音, 3图片
	@DatabaseField
	public int memoryId;			// 发送者 MemoryId
	/**
	 * The two read flags use opposite encodings: here 0 means unread, while audioRead uses 1 for
	 * unread.
	 */
	@DatabaseField(defaultValue="0")
	public int readStatus;			// 0 - 未读, 1 - 已读
	@DatabaseField(defaultValue="0")
	public int audioRead;			// 1 - 未读, 0 - 已读(语音)
	@DatabaseField(defaultValue="0")
	public int isClass;				//0 - 人 , 1 - 班级
	@DatabaseField
	public int relativeType;		// 是否是家长
	@DatabaseField(defaultValue="0")
	public int audioTime;			// 录音时间 (s)
	@DatabaseField(defaultValue="1")
	public int message_type;		// SNSP.SNS_PUSH_ONE = 1, SNSP.SNS_PUSH_GROUP = 2,
									// SNSP.SNS_PUSH_CLASS = 3, SNSP.SNS_PUSH_MULTI_CLASS = 5
	@DatabaseField(defaultValue="0")
	public int message_read;		//0 - 未读, 1 - 已读
	@DatabaseField(defaultValue="0")
	public int sendRetryTimes; // 发送失败的情况下, 重试的次数, 初始0; 最多重试三次,

	public ArrayList<Integer> memory_ids;
	public ArrayList<Integer> clazz_ids;
	public ArrayList<String> photoPaths;
	public String roomName;
	public int roomType;
	public int clazzId;
	public int progress;

	/**
	 * The id lists and photo paths print through their own toString, or as null when unset.
	 */
	@Override
	public String toString() {
		return "Message [id=" + id + ", msgId=" + msgId + ", roomId=" + roomId
				+ ", postMemoryId=" + postMemoryId + ", acceptMemoryId="
				+ acceptMemoryId + ", fileName=" + fileName + ", createTime="
				+ createTime + ", fileUri=" + fileUri + ", nextFileUri="
				+ nextFileUri + ", fileKey=" + fileKey + ", filePath="
				+ filePath + ", nextFilePath=" + nextFilePath + ", content="
				+ content + ", messageType=" + messageType + ", sendStatus="
				+ sendStatus + ", type=" + type + ", memoryId=" + memoryId
				+ ", readStatus=" + readStatus + ", audioRead=" + audioRead
				+ ", isClass=" + isClass + ", relativeType=" + relativeType
				+ ", audioTime=" + audioTime + ", message_type="
				+ message_type + ", message_read=" + message_read
				+ ", sendRetryTimes=" + sendRetryTimes + ", memory_ids="
				+ memory_ids + ", clazz_ids=" + clazz_ids + ", photoPaths="
				+ photoPaths + ", roomName=" + roomName + ", roomType="
				+ roomType + ", clazzId=" + clazzId + ", progress=" + progress
				+ "]";
	}



}
