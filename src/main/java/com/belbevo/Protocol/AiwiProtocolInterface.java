package com.belbevo.Protocol;

import android.content.Context;

import com.belbevo.AiwiPacket.AiwiPacketSendKey;
import com.belbevo.AiwiPacket.AiwiPacketSendText;
import com.belbevo.AiwiPacket.AiwiPacketSendTouch;
import com.belbevo.AiwiPacket.SensorRaw;

/**
 * Outgoing Aiwi operations. Every send method takes a Context and may throw, so callers must
 * handle failure; setVibration takes neither.
 */
interface AiwiProtocolInterface {
	void sendPhoneClose(Context c) throws Exception;
	void setVibration(boolean bVibrateOn);
	void sendLayoutChanged(
			Context c,
			int configID, short width, short height
	) throws Exception;
	void sendSetViewResult(
			Context c,
			int configID, int localVersion, short width, short height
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
			SensorRaw sensor0, SensorRaw sensor1, SensorRaw sensor2
	) throws Exception;
	void sendText(
			Context c,
			AiwiPacketSendText packet
	) throws Exception;
	void sendPhoneStatus(
			Context c, int progress
	) throws Exception;
}
