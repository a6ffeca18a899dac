/*
 * Contract for sensor data with a serial number and three triples.
 */
package com.belbevo.AiwiPacket;

interface SensorDataInterface {
	public void release();
    public void setSN( int sn );
    public int getSN();

    public void setSensorAcc( SensorRaw acc );
    public SensorRaw getSensorAcc( );

    public void setSensorGyro( SensorRaw gyro );
    public SensorRaw getSensorGyro( );

    public void setSensorMr( SensorRaw mr );
    public SensorRaw getSensorMr( );
}
