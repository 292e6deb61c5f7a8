/*
 * Distinct integer request codes from 9001 to 9009; keeping each value unique lets a result
 * handler tell which request a reply answers.
 */
package com.dorrovo.v3x.google;

public class ResultCodes
{
	public static final int RC_RESOLVE = 9001;
	public static final int RC_UNUSED = 9002;
	public static final int RC_GAMES_SIGN_IN = 9003;
	public static final int RC_APP_INVITE = 9004;
	public static final int RC_DASHBOARD = 9005;
	public static final int RC_PURCHASE_REQUEST = 9006;
	public static final int RC_PERMISSION_REQUEST = 9007;
	public static final int RC_PERMISSION_OTHER = 9008;
	public static final int RC_SAVED_GAMES = 9009;
}
