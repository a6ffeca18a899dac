/*
 * Notifications a protocol implementation raises toward the app: host messages with a version
 * pair, view, sensor and touch setup, module loading and errors, text-input requests, the
 * connection result, console quit or close, and weak-network levels.
 */
package com.belbevo.Protocol;

import com.belbevo.Layout.ConfigureUI;

import java.util.BitSet;

interface AiwiProtocolCallback {
	void onMsgNotify(short shMajorVersion, short shMinorVersion, String sMsg);
	void onSetupView(
			ConfigureUI config,
			int moduleId,
			short sceneId,
			short viewId,
			BitSet flag
	);
	void onSetupSensor(short frequency, byte type, int mergeCount);
	void onSetupTouch(byte type, short sensitivity);
	void onLoadModule(int moduleId, int version, byte lang);
	void onSendGameModuleError(int iErrorCode);
	void onQueryCurrentLayout();
	void onCloseTextInput(int iInputId);
	void onPopTextInput(byte bType, int iInputId);
	void onDidConnectToHost(int returnCode, String errorMessage);
	void onAiwiConsoleQuitGame();
	void onAiwiConsoleClose();
	void onWeakNetworkNotification(int level);
}
