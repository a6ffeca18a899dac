/*
 * Builds a touch packet by collecting 10-byte TouchEntry encodings in a stream and counting them.
 * array then puts a 13-byte header in front of them. Each instance takes a serial number from a
 * counter shared by all instances when it is built; clear empties the entries but keeps that
 * number.
 */
package com.belbevo.AiwiPacket;

import android.content.Context;

import com.belbevo.Framework.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AiwiPacketSendTouch implements AiwiPacketSendTouchInterface {

	/**
	 * Shared by every instance and read only through the synchronized getter, so two packets built
	 * concurrently get different numbers.
	 */
	private static int touchSerialNumber = 0;
	public static synchronized int getTouchSerialNumber() {
		return touchSerialNumber++;
	}
	
	private ByteArrayOutputStream touchList = null;
	
	public int moduleId=0;
	public short sceneId=0;
	public short viewId=0;
	public int touchSN=getTouchSerialNumber();
	/**
	 * A byte, so after 127 appends it wraps to -128.
	 */
	public byte count=0;
	
	public AiwiPacketSendTouch(Context context) {
		super();
		touchList = new ByteArrayOutputStream();
	}
	
	@Override
	public void release() {
		touchList=null;
	}
	
	@Override
	public ByteBuffer array() {
		if( null == touchList ) {
			LogManager.ErrorLog(this.getClass(), "AiwiPacketSendTouch::array , touchList == null --> return null");
			return null;
		}
		
		byte[] tl = touchList.toByteArray();
		
		// Header is 4 + 2 + 2 + 4 + 1 = 13 bytes, so two entries give 20 + 13 = 33 bytes.
		ByteBuffer data = ByteBuffer.allocate( tl.length + 13 );
		data.order( ByteOrder.nativeOrder() );
		data.putInt(moduleId);
		data.putShort(sceneId);
		data.putShort(viewId);
		data.putInt(touchSN);
		data.put(count);
		data.put(tl);
		data.flip();
		data.clear();
		
		return data;
	}

	@Override
	public void appendTouchEntry(TouchEntry touchEntry) {
		if( null == touchList ) {
			LogManager.ErrorLog(this.getClass(), "AiwiPacketSendTouch::appendTouchEntry , touchList == null --> return");
			return;
		}
		
		try {
			// The count goes up only after the write succeeds, so a failed write leaves it
			// matching the stored entries.
			touchList.write(touchEntry.array().array());
			count++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		// The count is reset before the null check, so it is zeroed even after release.
		count=0;
		if( null == touchList ) {
			LogManager.ErrorLog(this.getClass(), "AiwiPacketSendTouch::clear , touchList == null --> return");
			return;
		}
		touchList.reset();
	}

}
