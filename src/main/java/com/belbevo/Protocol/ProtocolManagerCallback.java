/*
 * Listener interface whose methods all return void, so an implementation only receives events and
 * data and hands nothing back to the caller. Its methods cover connection results and drops, view,
 * touch and sensor setup, module loading, messages, text-input requests, file progress,
 * network-quality levels and diagnostics. It uses types from the Connection and Layout packages
 * and ProtocolManager's nested ConnectingInfoStatus.
 */
package com.belbevo.Protocol;

import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Layout.ConfigureUI;

import java.util.BitSet;

public interface ProtocolManagerCallback {
	abstract void onDidConnectToHost(int returnCode,String errorMessage);
	abstract void onDisconnected();
	abstract void onSetupView(ConfigureUI config, int moduleId, short sceneId, short viewId, BitSet flag);
	abstract void onSetupTouch(byte type, short sensitivity);
	abstract void onSetupSensor(short frequency, byte type, int mergeCount);
	abstract void onLoadModule(int moduleId, int version, byte lang);
	abstract void onMsgNotify(short shMajorVersion, short shMinorVersion, String sMsg);
	abstract void onPopTextInput(byte bType, int iInputId);
	abstract void onCloseTextInput(int iInputId);
	abstract void onWeakNetworkNotification(int level);
	abstract void onRecvFileProgress(int iTotalBytes, int iCurBytes);
	abstract void onQueryCurrentLayout();
	abstract void onSendGameModuleError(int iErrorCode);
	abstract void onHostDisconnect(String host);
	abstract void onAiwiConsoleQuitGame();
	abstract void onAiwiConsoleClose();
	abstract void onDiagnosticResult(RUdpConnection.DiagnosticResult r);
	abstract void onConnectingInfo(ProtocolManager.ConnectingInfoStatus status);
}
