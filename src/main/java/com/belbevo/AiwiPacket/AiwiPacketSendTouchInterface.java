/*
 * Contract for a touch packet that collects entries, serializes them and can be cleared.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;

interface AiwiPacketSendTouchInterface {
	
	public void release();
	public ByteBuffer array();
	public void appendTouchEntry( TouchEntry touchEntry);
	public void clear();
}
