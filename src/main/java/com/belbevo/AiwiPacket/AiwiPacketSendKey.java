/*
 * Encodes the pressed state of 32 keys, along with module, scene and view ids, into a 12-byte
 * native-order buffer. Callers set bits with setKeyStatus, clear them with reset, and then call
 * array to get the bytes to send.
 */
package com.belbevo.AiwiPacket;

import android.content.Context;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

public class AiwiPacketSendKey implements AiwiPacketSendKeyInterface {
	private int BIT_LENGTH = 32;

	public int moduleId=0;
	public short sceneId=0;
	public short viewId=0;
	
	/**
	 * One bit per key index, from 0 to 31.
	 */
	private BitSet keyStatus=new BitSet(BIT_LENGTH);

	public AiwiPacketSendKey(Context context) {
		super();
		
		for( int i=0; i<BIT_LENGTH; i++) {
			keyStatus.set(i, false);
		}
	}
	
	@Override
	public void release() {
		keyStatus=null;
	}
	
	@Override
	public ByteBuffer array() {
		// The four bytes are right-aligned into keyValue, so a shorter result is zero-padded at
		// the front.
		byte[] keys = Tool.bitSetToByteArray(keyStatus, BIT_LENGTH);
		if( 4 != keys.length ) {
			LogManager.ErrorLog( this.getClass(), "AiwiPacketSendKey::array , [Error]keys.length != 4");
		}
		
		byte[] keyValue = new byte[4];
		for( int i=0; i<keys.length; i++ ) {
			keyValue[4-keys.length+i]=keys[i];
		}
		
		int key = Tool.byteArrayToInt(keyValue, 0, keyValue.length, true);
		
		// 12 bytes = int moduleId (4) + sceneId (2) + viewId (2) + int key mask (4).
		ByteBuffer data = ByteBuffer.allocate( 12 );
		data.order( ByteOrder.nativeOrder() );
		data.putInt(moduleId);
		data.putShort(sceneId);
		data.putShort(viewId);
		data.putInt(key);
		data.flip();
		data.clear();
		
		return data;
	}

	@Override
	public void setKeyStatus(int index, boolean isPressed) {
		// An index outside 0 to 31 is logged and ignored, and the bit set stays unchanged.
		if( index >= BIT_LENGTH || index < 0 ) {
			LogManager.ErrorLog(this.getClass(), "AiwiPacketSendKey::setKeyStatus , index out of range");
			return;
		}
		keyStatus.set(index, isPressed);
	}
	
	public void reset(){
		for( int i=0; i<BIT_LENGTH; i++) {
			keyStatus.set(i, false);
		}
	}

}
