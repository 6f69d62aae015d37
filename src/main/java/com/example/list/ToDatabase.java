/*
 * Keeps at most one signed-in user (session and phone number) in a private SQLite database. Each
 * public method calls open(), which creates the userinfo table if needed, then does its work and
 * closes the database, so no connection stays open between calls.
 */
package com.example.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * 在本地数据库中保存已登录的用户（session, phoneNum）
 */
public class ToDatabase {

	private static final String DB_NAME = "user.db";

	private static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists userinfo(session varchar(255),phoneNum varchar(255))");
		return db;
	}

	/** 返回保存的用户，没有时返回null */
	public static HashMap<String, String> checkUserDatabase(Context context) {
		SQLiteDatabase db = open(context);
		Cursor cursor = db.rawQuery("select session,phoneNum from userinfo", null);
		try {
			// An empty table means no saved user. The finally block still closes both cursor and
			// database.
			if (!cursor.moveToFirst())
				return null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("session", cursor.getString(0));
			map.put("phoneNum", cursor.getString(1));
			return map;
		} finally {
			cursor.close();
			db.close();
		}
	}

	/** 保存用户，替换之前保存的用户 */
	public static void saveUser(HashMap<String, String> userMap, Context context) {
		SQLiteDatabase db = open(context);
		// Deleting first leaves a single row, so checkUserDatabase's first row is always the
		// latest save.
		db.execSQL("delete from userinfo");
		db.execSQL("insert into userinfo values(?,?)",
				new Object[] { userMap.get("session"), userMap.get("phoneNum") });
		db.close();
	}

	public static void delUserInfo(Context context) {
		SQLiteDatabase db = open(context);
		db.execSQL("delete from userinfo");
		db.close();
	}
}
