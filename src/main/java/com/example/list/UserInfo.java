/*
 * Holds the signed-in user in a static field shared by the whole process. getInfo(session,
 * phoneNum) replaces it, getInfo() reads it, and deleInfo() clears it to null.
 */
package com.example.list;

/**
 * 当前登录的用户，保存在内存中
 */
public class UserInfo {

	private static UserInfo info;

	private String session;
	private String phoneNum;

	private UserInfo(String session, String phoneNum) {
		this.session = session;
		this.phoneNum = phoneNum;
	}

	/** 登录后设置当前用户并返回 */
	public static UserInfo getInfo(String session, String phoneNum) {
		info = new UserInfo(session, phoneNum);
		return info;
	}

	/** 当前用户，未登录时为null */
	public static UserInfo getInfo() {
		return info;
	}

	public static void deleInfo() {
		info = null;
	}

	public String getSession() {
		return session;
	}
}
