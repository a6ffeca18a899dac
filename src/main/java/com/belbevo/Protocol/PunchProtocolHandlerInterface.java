/*
 * Operations PunchProtocol implements: set the timeout, start requesting with an 8-byte
 * transaction id, feed received datagrams to handleData, match a sender's address with
 * compareHost, and stop or release.
 */
package com.belbevo.Protocol;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

interface PunchProtocolHandlerInterface {
	abstract public void release();
	abstract public void setTimeout(int seconds);
	abstract public void start(final DatagramSocket socket, byte[] tid, final InetAddress host, final int port);
	abstract public void stop();
	abstract public void stopPunchCallback(boolean stop);
	abstract public void handleData(final DatagramSocket socket, byte[] data) throws IOException;
	abstract public boolean compareHost(SocketAddress info);
}
