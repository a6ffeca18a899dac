/*
 * Listener for connection lifecycle steps, received UDP payloads and file-receive progress; most
 * methods carry the remote address and port, and onHostDisconnect also says whether the drop was
 * exceptional.
 */
package com.belbevo.Protocol;

import java.net.InetAddress;

interface VirtualTcpProtocolCallback{
	void onConnected(InetAddress remoteHost, int port);
	void onDisconnected(InetAddress remoteHost, int port);
	void onHostDisconnect(InetAddress remoteHost, int port, boolean isExceptionDisconnect);
	void onReceiveUdpData(InetAddress fromRemoteHost, int fromPort, byte[] data);
	void onRecvFileProgress(int fileSize, int nNumBytes);
	
	void onConnecting(InetAddress hostName, int port);
	void onDisconnecting(InetAddress hostName, int port);
	void onConnectionTimeout(InetAddress host, int port);
	void onDisconnectFromHost(InetAddress host);
}
