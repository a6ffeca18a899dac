/*
 * Holds a serial number and three SensorRaw triples for accelerometer, gyroscope and the mr
 * sensor. Setters copy each component into the object's own instances and ignore a null argument.
 * Getters return those same instances, so a caller's changes to them alter the stored data.
 */
package com.belbevo.AiwiPacket;

public class SensorData implements SensorDataInterface{
	private int sn;
	private SensorRaw acc = new SensorRaw();
	private SensorRaw gyro = new SensorRaw();
	private SensorRaw mr = new SensorRaw();
	
	@Override
	public void release() {
		acc = null;
		gyro = null;
		mr = null;
	}
	
	public SensorData() {
		super();
	}
	
	@Override
	public void setSN(int s) {
		sn = s;
	}

	@Override
	public int getSN() {
		return sn;
	}

	@Override
	public void setSensorAcc(SensorRaw sa) {
		if( null != sa ) {
			acc.x = sa.x;
			acc.y = sa.y;
			acc.z = sa.z;
		}
	}

	@Override
	public SensorRaw getSensorAcc() {
		return acc;
	}

	@Override
	public void setSensorGyro(SensorRaw sg) {
		if( null != sg ) {
			gyro.x = sg.x;
			gyro.y = sg.y;
			gyro.z = sg.z;
		}
	}

	@Override
	public SensorRaw getSensorGyro() {
		return gyro;
	}

	@Override
	public void setSensorMr(SensorRaw sm) {
		if( null != sm ) {
			mr.x = sm.x;
			mr.y = sm.y;
			mr.z = sm.z;
		}
	}

	@Override
	public SensorRaw getSensorMr() {
		return mr;
	}

}
