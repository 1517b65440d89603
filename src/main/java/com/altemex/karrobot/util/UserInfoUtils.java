/*
 * Saves and loads the current user as JSON under the key "userinfo" in the private
 * "karrobot_shared" preferences, so getUserInfo reads back what setUserInfo last committed.
 */
package com.altemex.karrobot.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altemex.karrobot.model.UserInfo;

public class UserInfoUtils {
	
	public static UserInfo getUserInfo(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				"karrobot_shared", Context.MODE_PRIVATE);
		String userStr = sp.getString("userinfo", "");
		return  JsonParseUtil.json2Object(userStr, UserInfo.class);
	}
	
	public static void setUserInfo(Context context,UserInfo userInfo){
		SharedPreferences sp = context.getSharedPreferences(
				"karrobot_shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("userinfo", JsonParseUtil.object2Json(userInfo));
		edit.commit();
	}
	
}
