package com.belbevo.Framework;

import java.util.regex.Pattern;

public class Config
{
	/**
	 * 游戏画面长宽
	 */
	public static int VIEW_WIDTH = 640;
	public static int VIEW_HEIGHT = 960;
	
	/**
	 * MD5签名的Key
	 */
	public static String MD5_SIGN_KEY = "YOUR_MD5_SIGN_KEY";
	
	/**
	 * OEM Code
	 */
	public static String OEM = "000";
	
	/**
	 * 已WIFI连接上的TV的名称
	 */
	public static String NAME_CONNECTED_TV = "TV_NAME";
	
	/**
	 * 用户无任何操作的时间间隔
	 */
	public static int KEEP_TIME_PERIOD = 60000;
	
	/**
	 * 是否访问测试URL,default false
	 */
	public static boolean TEST_WEB_API = false;
	
	/**
	 * 新玩家，自动提示下载
	 */
	public static String DOWNLOAD_URL = "http://www.vendor.example/download_qr.html";
	
	/**
	 * 下载TV端的游戏区
	 */
	public static String URL_NEED_GAMEZONE = "http://www.vendor.example/down.html";
	/**
	 * URL ROOT
	 */
	public static String ROOT_OLD_API_URL = "http://api.vendor.example/api/api/";
	/**
	 * The path constants below are relative, most with a version prefix, and each ends in "?" so a
	 * query string can follow directly.
	 */
	public static String ROOT_NEW_API_URL = "http://api.vendor.example/api/";
	
	/**
	 * 告诉服务器接收数据成功
	 */
	public static String URL_MOBILE_CON_OK = "mobileConOk?";
	
	/**
	 * 开启Log
	 */
	public static String URL_MOBILE_OPEN_LOG = "mobileOpenLog?";
	
	/**
	 * 获取支付宝的订单信息
	 */
	public static String RECHARGE_GETZFB_URL = "getZFBParam?";
	
	/**
	 * 获得计费代码和计费名称列表
	 */
	public static String URL_GET_OPERATOR_DENOMINATION = "v001/getOperatorsDenomination?";
	
	/**
	 * 获取用于消费的支付宝的订单信息
	 */
	public static String URL_GET_ZFBPARAM4_CONSUME = "v001/getZFBParam4Consume?";
	
	/**
	 *  获取短信支付参数
	 */
	public static String URL_GET_SMS_PARAM = "v001/getSmsParam?";
	
	/**
	 * 大厅登录充值服务
	 */
	public static String URL_LOBBY_SIGN_IN = "v001/lobbySignIn?";
	
	/**
	 * 手机端充值结果通知大厅
	 */
	public static String URL_LOBBY_NOTICE_TO_CALLBACK = "v001/lobbyNoticeToCallBack?";
	
	/**
	 * 获得充值的结果
	 */
	public static String URL_GET_SMS_RECHARGE_RESULT = "v001/getSMSRechargeResult?";
	
	/**
	 * 获取验证码
	 */
	public static String URL_GET_VERIFY_CODE = "v001/accountGetVerifyCode?";
	
	/**
	 * 修改密码
	 */
	public static String URL_ACCOUNT_CHANGE_PASSWORD = "v001/accountChangePassword?";
	
	/**
	 * 心跳包
	 */
	public static String URL_ACCOUNT_KEEP_ALIVE = "v001/phoneKeepAlive?";
	
	/**
	 * 帐号登录
	 */
	public static String URL_ACCOUNT_SIGN_IN = "v001/phoneSignIn?";
	
	/**
	 * 帐号登出
	 */
	public static String URL_ACCOUNT_SIGN_OUT = "v001/phoneSignOut?";

	/**
	 * 获得用户当前的状况
	 */
	public static String URL_GET_USER_COMM_SNAPSHOT = "v001/phoneGetUserCommSnapshot?";
	
	/**
	 * 重置密码
	 */
	public static String URL_ACCOUNT_RESET_PASSWORD = "v002/accountResetPassword?";
	
	/**
	 * 用户日志
	 */
	public static String URL_LOG_CENTER = "log/logCenter?";
	
	/**
	 * 新建普通帐号
	 */
	public static String URL_ACCOUNT_CREATE_NEW = "v003/accountCreateNew?";
	
	/**
	 * 验证普通帐号
	 */
	public static String URL_ACCOUNT_VERIFY_USER = "v002/accountVerifyUser?";

	/**
	 * 网银充值服务
	 */
	public static String URL_GETYBPAYPARAM = "v001/getYBpayParam?";
	/**
	 * 网银充值成功处理路径
	 */
	public static String URL_BANK_CALLBACK = "http://www.vendor.example";
	
	
	/**
	 * Bundle keys and their values; the TYPE key takes one of the three pay-type values defined
	 * below.
	 */
	public static String NAME_MSG_NOTIFY_BUNDLE = "CMD";//通过该Name获得Bundle的命令
	public static String NAME_PAY_TYPE_BUNDLE = "TYPE";//充值方式
	public static String VALUE_PAY_TYPE_ALI = "ALI_PAY";//充值方式是支付宝
	public static String VALUE_PAY_TYPE_BANK = "BANK";//充值方式是网银
	public static String VALUE_PAY_TYPE_TV_CHARGE = "TV_CHARGE";//充值是通过TV、游戏区连接进入的
	
	//判断是从忘记密码还是从正常验证进入的
	public static String NAME_FORGET_PASSWORD_BUNDLE = "FORGET_PASSWORD";
	
	/**
	 * A static, writable flag, so any change lasts only as long as the process.
	 */
	public static boolean AUTO_LOGIN = false;//是否自动登录
	
	/**
	 * 用于判断是否从注册进入验证
	 */
	public static String NAME_NEWACCOUNT_2_VERIFY = "FromRegister";
	
	/**
	 * 密码正则表达式，密码为4-12位字母、数字
	 */
	public static final Pattern PWD_PATTERN = Pattern.compile("[a-zA-Z0-9]{4,12}");
	/**
	 * 验证码正则表达式，验证码为6位数字
	 */
	public static final Pattern VERIFY_CODE_PATTERN = Pattern.compile("[0-9]{6,6}");
	/**
	 * 手机号码正则表达式，号码为11位数字
	 */
	public static final Pattern MOBILE_NUM_PATTERN = Pattern.compile("[0-9]{11,11}");
	/**
     * 邮箱正则表达式
     * 用户名是一个长度 1 与 35 个字符之间的 [A-Za-z0-9\+\.\_\%\-\+]{1,35}
     * 域名的每一段以字母或数字开头，长度 1 与 33 个字符之间，至少有一个点分隔
     */
   public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,35}\\@[a-zA-Z0-9]"
                + "[a-zA-Z0-9\\-]{0,32}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,32})+"
                );
}
