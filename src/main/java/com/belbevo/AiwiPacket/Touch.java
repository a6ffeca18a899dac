/*
 * A touch with float coordinates, a timestamp and a phase.
 */
package com.belbevo.AiwiPacket;

public class Touch {
	public int touchId=-1;
	public int pointerId=-1;
	public float x=0.0f;
	public float y=0.0f;
	public int tapCount=0;
	public TouchPhase phase=TouchPhase.TOUCH_ENDED;
	public long timestamp=0;
	
	/**
	 * TouchEntry sends the ordinal, so ENDED=0, BEGIN=1 and MOVE=2; reordering the constants
	 * changes the bytes sent.
	 */
	public enum TouchPhase {
		TOUCH_ENDED,
		TOUCH_BEGIN,
		TOUCH_MOVE
	}
}
