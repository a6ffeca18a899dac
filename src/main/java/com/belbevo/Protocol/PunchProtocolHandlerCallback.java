/*
 * Events PunchProtocol raises: peer address on echo, itself on timeout, and error.
 */
package com.belbevo.Protocol;

import java.net.InetAddress;

interface PunchProtocolHandlerCallback {
	void onEcho(InetAddress host, int port);
	void onTimeout(PunchProtocol handler);
	void onError();
}
