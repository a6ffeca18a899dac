/*
 * Contract for a text-input reply that can be serialized and released.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;

interface IPacketReplyTextInput {
	public void release();
	public ByteBuffer array();
}
