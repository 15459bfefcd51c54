/*
 * Holds the string constants used as analytics event labels, two per screen; each value equals its
 * field's name, spelling included.
 */
package com.bratalix.youmemg;

/**
 * Labels of the "active" analytics events sent on entering and leaving screens.
 */
public class UmengData {
	/**
	 * Every screen has a ...Star and a ...End label. Add or rename both together so that each
	 * started event still has a matching ended one; values are compared as exact strings wherever
	 * they are sent.
	 */
	public static final String loginStar = "loginStar";
	public static final String loginEnd = "loginEnd";
	public static final String settingStar = "settingStar";
	public static final String settingEnd = "settingEnd";
	public static final String talkStar = "talkStar";
	public static final String talkEnd = "talkEnd";
	public static final String talkRoomStar = "talkRoomStar";
	public static final String talkRoomEnd = "talkRoomEnd";
	public static final String linkManStar = "linkManStar";
	public static final String linkManEnd = "linkManEnd";
	public static final String myInfoStar = "myInfoStar";
	public static final String myInfoEnd = "myInfoEnd";
	public static final String notifyStar = "notifyStar";
	public static final String notifyEnd = "notifyEnd";
	public static final String notifyTeacherStar = "notifyTeacherStar";
	public static final String notifyTeacherEnd = "notifyTeacherEnd";
	public static final String sendStar = "sendStar";
	public static final String sendEnd = "sendEnd";
	public static final String babyChoiceStar = "babyChoiceStar";
	public static final String babyChoiceEnd = "babyChoiceEnd";
	public static final String changeSkinStar = "changeSkinStar";
	public static final String changeSkinEnd = "changeSkinEnd";
	public static final String settingTalkStar = "settingTalkStar";
	public static final String settingTalkEnd = "settingTalkEnd";
}
