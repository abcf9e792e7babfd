/*
 * Holds the app's custom broadcast permission name as a string constant.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

public final class Manifest
{
	public static final class permission 
	{
		public static final String KW_SDK_BROADCAST="com.melderen.poetry.puzzle.permission.KW_SDK_BROADCAST";
	}
}
