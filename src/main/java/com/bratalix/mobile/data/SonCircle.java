/*
 * Unstored plain holder of head, name, time and msg values, all set directly.
 */
package com.bratalix.mobile.data;

public class SonCircle {
	public int head;
	public String name;
	public String time;
	public String msg;
}
