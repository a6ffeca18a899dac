/*
 * A mutable x, y, z float triple that starts at zero.
 */
package com.belbevo.AiwiPacket;

public class SensorRaw {
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	
	public SensorRaw() {

		super();
	}
}
