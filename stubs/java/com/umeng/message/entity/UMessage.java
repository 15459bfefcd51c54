/*
 * Stand-in for the Umeng push message (com.umeng.message.entity.UMessage, not served by any
 * registry; the push service is not rebuilt): the title and text of a notification.
 */
package com.umeng.message.entity;

public class UMessage {

	public String title;
	public String text;
}
