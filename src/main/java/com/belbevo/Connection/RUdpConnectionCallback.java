package com.belbevo.Connection;

import com.belbevo.Protocol.ProtocolManager;

import java.net.InetAddress;

/**
 * Events raised by an RUDP connection, covering connect, disconnect, timeout, keep-alive, file
 * progress and diagnostics.
 */
interface RUdpConnectionCallback
{
	/**
	 * 
	 * Description: RUDP連上時溝
	 */
	void onConnected(InetAddress remoteAddress, int remotePort);

	/**
	 * 
	 * Description: RUDP斷掉時呼叫
	 */
	void onDisconnected(InetAddress remoteAddress, int remotePort);

	/**
	 * 
	 * Description: 在連線時遇到的Exception會從此溝上傳
	 */
	void onException(Exception e);

	/**
	 * 
	 * Description: Connection Timeout
	 */
	void onConnectionTimeout();
	
	/**
	 * 
	 * Description: 主動斷線
	 */
	void onDisconnectFromHost(InetAddress remoteAddress);

	/**
	 * 
	 * Description:主動斷站與此點 
	 */
	public void onHostDisconnect(InetAddress remoteAddress, int remotePort, boolean isKick);

	/**
	 * 
	 * Description:Player收到Server AckAlive
	 */
	public void onKeepAliveAck();
	
	/**
	 * Reports receive progress: iCurBytes of a file's iTotalBytes have arrived.
	 */
	public void onRecvFileProgress(int iTotalBytes, int iCurBytes);
	
	/**
	 * 
	 * Description: 連線資訊
	 */
	public void onConnectingInfo(ProtocolManager.ConnectingInfoStatus status);
	
	/**
	 * 
	 * Description: 通知Diagnostic結果
	 */
	public void onDiagnosticResult(final RUdpConnection.DiagnosticResult result);
}
