/*
 * Stored in the login_user table; it inherits every Memory column and adds loginName and pwd.
 */
package com.bratalix.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "login_user")
@SuppressWarnings("serial")
public class LoginUser extends Memory {
	@DatabaseField
	public String loginName;
	@DatabaseField
	public String pwd;
}
