/*
 * Holds three distinct int constants, 0, 1 and 2, used as selector values.
 */
package com.example.method;

public class Key {

	/************各种ui变量*******************/
	public static final int ISWEIXIN = 0;
	public static final int ISQQ = 1;
	public static final int ISALIPAY = 2;
	
}
