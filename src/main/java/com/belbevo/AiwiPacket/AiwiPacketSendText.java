/*
 * Serializes a text message as a 9-byte native-order header followed by the text's UTF-8 bytes.
 * There is no length field, so the text runs to the end of the buffer.
 */
package com.belbevo.AiwiPacket;

import com.belbevo.Framework.LogManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AiwiPacketSendText implements AiwiPacketSendTextInterface {

	public int moduleId=0;
	public short sceneId=0;
	public short viewId=0;
	public byte keyId=0;
	public String text="";
	
	@Override
	public void release() {
		text=null;
	}
	
	@Override
	public ByteBuffer array() {
		// A released or null text is sent as an empty string, which gives a 9-byte buffer.
		if( null == text ) {
			LogManager.Debug(this.getClass(), "AiwiPacketSendText::array , text == null");
			text="";
		}
		byte[] ba = null;
		
		try {
			ba = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Header is 4 + 2 + 2 + 1 bytes, so "hé", which takes 3 UTF-8 bytes, gives a 12-byte
		// buffer.
		ByteBuffer data = ByteBuffer.allocate(9 + ba.length);
		data.order(ByteOrder.nativeOrder());
		data.putInt(moduleId);
		data.putShort(sceneId);
		data.putShort(viewId);
		data.put(keyId);
		
		data.put(ba);
		data.flip();
		data.clear();
		
		return data;
	}
	
}
