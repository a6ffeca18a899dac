/*
 * Contract for an object that exposes its serialized bytes.
 */
package com.belbevo.AiwiPacket;

interface ReliableSNInterface {
	public byte[] getData();
}
