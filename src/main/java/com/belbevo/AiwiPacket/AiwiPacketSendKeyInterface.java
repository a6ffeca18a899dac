/*
 * Contract for a key-state packet that can be set per key and serialized.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;

interface AiwiPacketSendKeyInterface {
	public void release();
	public ByteBuffer array();
	public void setKeyStatus(int index, boolean isPressed);
}
