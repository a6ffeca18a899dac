/*
 * Contract for a text packet that can be serialized and released.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;

interface AiwiPacketSendTextInterface {
	public void release();
	public ByteBuffer array();
}
