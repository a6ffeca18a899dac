/*
 * Lifecycle of an echo probe: set a timeout, start it on a socket and peer, feed it received
 * packets, then stop or release it.
 */
package com.belbevo.Protocol;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

interface EchoProtocolInterface {
	
	void release();
	void setTimeout(int t);
	void start(
			final DatagramSocket s,
			final InetAddress host, final int port
	);
	void stop();
	boolean handleData(DatagramSocket sock, byte[] pkData) throws IOException;
	/**
	 * Lets a caller check whether a received packet came from this probe's peer, by address text
	 * and port.
	 */
	boolean compareHost(InetAddress host, int port);
}
