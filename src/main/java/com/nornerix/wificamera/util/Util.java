/*
 * Holds the display size in pixels as static fields, which stay 0 until a BaseActivity has been
 * created.
 */
package com.nornerix.wificamera.util;

public class Util {

	/**
	 * Display size in pixels, stored by BaseActivity.onCreate.
	 */
	public static int SCREENWIDTH;
	public static int SCREENHEIGHT;
}
