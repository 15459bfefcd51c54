/*
 * Serializable holder of a head value, a user string and a count, plus SNSP clazz and memory data
 * and group and child flags.
 */
package com.bratalix.mobile.data;

import com.bratalix.mobile.snsp.protocol.SNSP;

import java.io.Serializable;
import java.util.List;

public class Classes implements Serializable{

	private static final long serialVersionUID = 6544048425180247798L;

	public int head;
	public String user;
	public int count;
	public boolean isGroupMembers;
	public SNSP.SNSPClazz clazz;
	public List<SNSP.SNSPMemory> memoryList;
	public List<SNSP.SNSPClazz> clazzList;
	public boolean hasChild;

	/**
	 * Sets only the first three fields; the lists stay null and the flags false until assigned.
	 */
	public Classes(int head, String user, int count) {
		super();
		this.head = head;
		this.user = user;
		this.count = count;
	}
}
