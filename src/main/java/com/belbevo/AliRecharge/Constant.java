/*
 * Holds a single HTTPS endpoint URL as a shared string constant.
 */
package com.belbevo.AliRecharge;

public class Constant {

	public final static String server_url = "https://msp.alipay.com/x.htm";

}
