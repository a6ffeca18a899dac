/*
 * Hooks EchoProtocol calls on deadline expiry, send failure and a matching reply.
 */
package com.belbevo.Protocol;

interface EchoProtocolCallback {
	void onTimeout(EchoProtocol ep);
	void onException(EchoProtocol ep, Exception e);
	void onEcho(EchoProtocol ep);
}
