/*
 * Contract for a touch entry that serializes itself into a buffer.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;

interface TouchEntryInterface {
	public ByteBuffer array();
}
