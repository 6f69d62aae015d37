/*
 * Reads the latest version number from a server file into the shared static newVerCode. Text that
 * does not parse as an integer resets it to 0.
 */
package com.example.update;

/**
 * 服务器上的最新版本信息
 */
public class Config {

	/* 版本文件，内容为<p>最新版本号</p>，与UpdateManager的apk在同一目录 */
	private static final String UPDATE_VERFILE = "http://downloads.example/update/android/version.html";

	/* 服务器上的最新版本号，未读取或读取失败时为0 */
	public static int newVerCode = 0;

	/**
	 * 读取服务器上的最新版本号
	 */
	public void getServerVerCode() {
		try {
			newVerCode = Integer.parseInt(NetworkTool.getContent(UPDATE_VERFILE).trim());
		} catch (NumberFormatException e) {
			newVerCode = 0;
		}
	}
}
