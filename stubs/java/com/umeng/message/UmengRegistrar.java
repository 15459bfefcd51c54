/*
 * Stand-in for the Umeng push registration (com.umeng.message.UmengRegistrar, not served by any
 * registry; the push service is not rebuilt). The app sends this id as its device token and will not
 * log in without one, so each install gets a random id, made once and kept in SharedPreferences.
 */
package com.umeng.message;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("umeng_registrar", Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}
