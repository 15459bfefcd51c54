/*
 * Plain pair of a head value and a user string, set by the constructor.
 */
package com.bratalix.mobile.data;

public class Contact {

	public int head;
	public String user;

	public Contact(int head, String user) {
		super();
		this.head = head;
		this.user = user;
	}
}
