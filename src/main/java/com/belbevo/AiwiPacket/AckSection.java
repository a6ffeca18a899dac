/*
 * Holds a six-byte acknowledgement record in native byte order: a four-byte serial number at
 * offset 0, then a two-byte flag at offset 4.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AckSection implements AckSectionInterface {
	private ByteBuffer data=null;
	
	public AckSection() {
		super();
		data = ByteBuffer.allocate(6);
		data.order(ByteOrder.nativeOrder());
		
		data.putInt( 0 );
		// A new record has serial number 0 and flag 0xFFFF, which reads back as -1 from
		// getAckFlag.
		data.putShort((short) 0xFFFF);
	}

	@Override
	public void release() {
		data=null;
	}

	@Override
	public void setAckSN(int sn) {
		data.putInt(0, sn);
	}
	
	@Override
	public int getAckSN() {
		return data.getInt(0);
	}

	@Override
	public void setAckFlag(short flag) {
		data.putShort(4, flag);
	}

	@Override
	public short getAckFlag() {
		return data.getShort(4);
	}
	
	@Override
	public byte[] array() {
		// flip then clear leaves the position at 0 and the limit at 6, and the returned array is
		// the buffer's backing array.
		data.flip();
		data.clear();
		
		return data.array();
	}

}
