/*
 * One touch point in packet form. array writes only the id, coordinates, tap count and phase;
 * timestamp, pointerId and touchSN stay local to the object.
 */
package com.belbevo.AiwiPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TouchEntry implements TouchEntryInterface,TouchEntryExtenstionInterface {
	public int touchId=-1;
	public short x=0;
	public short y=0;
	public byte tapCount=1;
	public byte phase= (byte) Touch.TouchPhase.TOUCH_ENDED.ordinal();
	
	private long timestamp;
	private int pointerId;
	public int touchSN;
	
	public TouchEntry() {
		super();
	}
	
	@Override
	public void setTimestamp(long _timestamp) {
		timestamp = _timestamp;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setPointerId(int _pointerId) {
		pointerId = _pointerId;
	}

	@Override
	public int getPointerId() {
		return pointerId;
	}
	
	@Override
	public ByteBuffer array() {
		// 10 bytes = int touchId (4) + short x (2) + short y (2) + tapCount (1) + phase (1).
		ByteBuffer b = ByteBuffer.allocate(10);
		b.order(ByteOrder.nativeOrder());
		b.putInt(touchId);
		b.putShort(x);
		b.putShort(y);
		b.put(tapCount);
		b.put(phase);
		b.flip();
		b.clear();
		
		return b;
	}

}
