/*
 * Unstored summary of a room: its id and name, a message count and an accepting member id.
 */
package com.bratalix.mobile.data;

public class NoticeMessage {
	public long roomId;
    public String roomName;

    public int messageCount;
    public int acceptMemoryId;
}
