/*
 * Declares the Bluetooth connect call, which takes a device address and an RFCOMM channel.
 */
package com.belbevo.Connection;

interface BluetoothConnectionInterface {
	
	boolean connect(String hostAddress, int channel);
	
}
