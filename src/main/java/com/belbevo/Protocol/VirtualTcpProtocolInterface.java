/*
 * Connection layer driven over a caller-supplied DatagramSocket: connect to a host and port, pass
 * received datagrams to handleData, write plain or reliable slices of an array, and close, reset
 * or release; most of these methods declare checked exceptions.
 */
package com.belbevo.Protocol;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

interface VirtualTcpProtocolInterface {
	void release();

	void setConnectionTimeout(int t);
	void connectToHost(final DatagramSocket socket, final InetAddress host, final int port)throws Exception;
	void reset();
	void close(final DatagramSocket socket)throws IOException;
	void handleData(final DatagramSocket socket, byte[] data)throws Exception;
	void readData(byte[] data, byte bCommand)throws Exception;
	void writeData(final DatagramSocket socket, byte[] data, int offset, int len)throws Exception;
	void writeReliableData(final DatagramSocket socket, byte[] data, int offset, int len)throws Exception;
}
