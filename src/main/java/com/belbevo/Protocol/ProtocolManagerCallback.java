package com.belbevo.Protocol;

import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Layout.ConfigureUI;

import java.util.BitSet;

/**
 * Listener for connection, layout, input, file-transfer and diagnostic events raised by the
 * protocol manager.
 */
public interface ProtocolManagerCallback {
	abstract void onDidConnectToHost(int hostId,String hostName);
	abstract void onDisconnected();
	abstract void onSetupView(ConfigureUI layout, int viewId, short x, short y, BitSet bitNodeInfo);
	abstract void onSetupTouch(byte touchId, short touchValue);
	abstract void onSetupSensor(short data1, byte data2, int data3);
	abstract void onLoadModule(int hash, int fileSize, byte sendMethod);
	abstract void onMsgNotify(short msgId, short msgType, String strData);
	abstract void onPopTextInput(byte textInputId, int maxTextLength);
	abstract void onCloseTextInput(int eClose);
	abstract void onWeakNetworkNotification(int delay);
	abstract void onRecvFileProgress(int fileSize, int dataSize);
	abstract void onQueryCurrentLayout();
	abstract void onSendGameModuleError(int arg);
	abstract void onHostDisconnect(String arg);
	abstract void onAiwiConsoleQuitGame();
	abstract void onAiwiConsoleClose();
	/**
	 * Reports the outcome of an RUdpConnection diagnostic run.
	 */
	abstract void onDiagnosticResult(RUdpConnection.DiagnosticResult r);
	/**
	 * Reports the connection stage while the manager connects to a host.
	 */
	abstract void onConnectingInfo(ProtocolManager.ConnectingInfoStatus status);
}
