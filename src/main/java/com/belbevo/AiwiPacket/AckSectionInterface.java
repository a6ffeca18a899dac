/*
 * Contract for an acknowledgement record with a serial number, a flag and its byte form.
 */
package com.belbevo.AiwiPacket;

interface AckSectionInterface {
	public void release();
	public void setAckSN(int sn);
	public int getAckSN();
	public void setAckFlag(short flag);
	public short getAckFlag();
	
	public byte[] array();
}
