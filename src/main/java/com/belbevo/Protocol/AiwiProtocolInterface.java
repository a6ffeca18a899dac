/*
 * Outgoing operations of the protocol: phone close, layout and view-setup results, key, touch,
 * sensor and text input, and phone status. Each send takes an Android Context and may throw any
 * Exception. setVibration alone takes no Context and declares no exception.
 */
package com.belbevo.Protocol;

import android.content.Context;

import com.belbevo.AiwiPacket.AiwiPacketSendKey;
import com.belbevo.AiwiPacket.AiwiPacketSendText;
import com.belbevo.AiwiPacket.AiwiPacketSendTouch;
import com.belbevo.AiwiPacket.SensorRaw;

interface AiwiProtocolInterface {
	void sendPhoneClose(Context c) throws Exception;
	void setVibration(boolean bVibrateOn);
	void sendLayoutChanged(
			Context c,
			int moduleId, short sceneId, short viewId
	) throws Exception;
	void sendSetViewResult(
			Context c,
			int result, int moduleID, short sceneID, short viewID
	) throws Exception;
	void sendKey(
			Context c,
			AiwiPacketSendKey packet
	) throws Exception;
	void sendTouch(
			Context c,
			AiwiPacketSendTouch packet
	) throws Exception;
	void sendSensor(
			Context c,
			SensorRaw acc, SensorRaw gyro, SensorRaw mr
	) throws Exception;
	void sendText(
			Context c,
			AiwiPacketSendText packet
	) throws Exception;
	void sendPhoneStatus(
			Context c, int status
	) throws Exception;
}
