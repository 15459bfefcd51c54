/*
 * Plain holder with public fields and no behavior; both fields start null.
 */
package com.bratalix.mobile.data;

import com.bratalix.mobile.snsp.protocol.SNSP;

/**
 * Pairs an SNSP user with an SNSP post; neither is stored in a table.
 */
public class Comment {

	public SNSP.SNSPSimpleUser user;
	public SNSP.SNSPPost post;
}
