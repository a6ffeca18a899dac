package com.belbevo.Protocol;

import com.belbevo.Layout.ConfigureUI;

import java.util.BitSet;

/**
 * Event callbacks for the Aiwi protocol: messages, view, sensor and touch setup, module loading,
 * text input, connection and console state.
 */
interface AiwiProtocolCallback {
	void onMsgNotify(short status, short priority, String msg);
	void onSetupView(
			ConfigureUI configureUI,
			int configID,
			short widthPercent,
			short recommendLevel,
			BitSet viewFlag
	);
	void onSetupSensor(short type, byte operation, int distPerMeter);
	void onSetupTouch(byte coordinateType, short timeStampType);
	void onLoadModule(int Version, int CRC32, byte wifiOnly);
	void onSendGameModuleError(int Result);
	void onQueryCurrentLayout();
	void onCloseTextInput(int result);
	void onPopTextInput(byte charFilter, int inputMode);
	void onDidConnectToHost(int result, String host);
	void onAiwiConsoleQuitGame();
	void onAiwiConsoleClose();
	void onWeakNetworkNotification(int level);
}
