package com.belbevo.Framework;

/**
 * Process-wide mutable state held in static fields. Values start empty or false and persist until
 * reassigned.
 */
public class GlobalVar
{
	// --- app user data ---
	/**
	 * 用戶帳號
	 */
	public static String ID = "";
	/**
	 * DYID 帳號
	 */
	public static String DYID = "";
	/**
	 * 密碼
	 */
	public static String Password = "";
	/**
	 * 用戶的 Server ID
	 */
	public static String UserServerID = "";
	/**
	 * 用戶的 token
	 */
	public static String Token = "";

	/** 忘記密碼時的 GUID */
	public static String GUIDForgotPwd = "";
	/** 修改密碼時的 GUID */
	public static String GUIDChangePwd = "";
	/** 會員註冊時的 GUID */
	public static String GUIDReg = "";
	/** 會員初始化時的 GUID */
	public static String GUIDInit = "";
	
	/** user is Verified **/
	public static boolean isVerified = false;
	
	/**
	 * Device description fields, none of them assigned in this class.
	 */
	public static String TV_Manufacturer = "";
	public static String TV_Model = "";
	public static String TV_OEM = "";
	public static String TV_UDID = "";
	public static String LAST_INPUT_TEXT = "";
}
