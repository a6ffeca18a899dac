/*
 * Keeps a UDP peer under watch by sending an 8-byte echo packet, a 4-byte tag plus a random value,
 * every 100 ms from a timer. Packets passed to handleData push the deadline forward, and fire
 * onEcho when bytes 4 to 7 match the value. If the deadline passes or a send fails, the failure
 * flag is set, the timer stops and the subclass callback runs. start must come before stop has any
 * effect, and release stops the timer and drops the buffer.
 */
package com.belbevo.Protocol;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public abstract class EchoProtocol implements EchoProtocolInterface, EchoProtocolCallback {
	private final static byte[] PROTOCOL_ID = "e8Cq".getBytes();
	
	public static boolean isValidPacketData(byte[] pkData) {
		boolean bValid = false;
		
		// The 4-byte tag is checked; handleData also reads bytes 4 to 7, so at least 8 are needed.
		if (pkData.length >= 8) {
			bValid = true;
			for (int i = 0; i < 4; ++i) {
				if (pkData[i] != PROTOCOL_ID[i]) {
					bValid = false;
					break;
				}
			}
		}
		
		return bValid;
	}

	private InetAddress dstHost;
	private int dstPort;
	
	// time schedule
	private Timer timer;
	/**
	 * Seconds; converted to milliseconds whenever the deadline is set, so 10 gives a window of
	 * 10000 ms.
	 */
	private int timeout = 10;
	/**
	 * Absolute deadline in epoch milliseconds, refreshed by setTimeout, start and every handleData
	 * call.
	 */
	private long timeoutTimeStamp;
	private int compareValue;
	private boolean m_bEchoFailed = false;
	
	// echo protocol data
	private byte[] echoData = new byte[8];
	
	// constructor and release
	public EchoProtocol() {
		System.arraycopy(
				"e8Cq".getBytes(), 0,
				echoData, 0, 4
				
		);
	}
	
	@Override
	public void release() {
		this.stop();
		echoData = null;
	}
	
	@Override
	public void setTimeout(int t) {
		if (t <= 0) {
			LogManager.ErrorLog(getClass(), "setTimeout, t <= 0");
			return;
		}
		
		this.timeout = t;
		timeoutTimeStamp = System.currentTimeMillis() + this.timeout * 1000;
	}
	
	// interaction
	@Override
	public void start(
			final DatagramSocket s,
			final InetAddress host, final int port
	) {
		if (s == null) {
			LogManager.ErrorLog(getClass(), "start, socket == null");
			return;
		}

		Random rand = new Random();
		
		// A fresh value on each start means replies to an earlier run no longer match.
		compareValue = rand.nextInt();
		System.arraycopy(
				Tool.intToByteArray(compareValue, false), 0, 
				echoData, 4, 
				4
		);
		
		LogManager.Debug(EchoProtocol.class, String.format(
				"echo start:%s, port:%d , compareValue:%d",
				host.getHostAddress(), port,
				compareValue
		));
		
		m_bEchoFailed = false;
		dstHost = host;
		dstPort = port;
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
		// Daemon timer, so it does not keep the process alive; the first tick runs at once.
		timer = new Timer("EchoTimer", true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (timeout > 0) {
					if (System.currentTimeMillis() >= timeoutTimeStamp) {
						m_bEchoFailed = true;
						onTimeout(EchoProtocol.this);
						EchoProtocol.this.stop();
						return;
					}
				}
				
				// send echo
				Exception sendEx = null;
				
				// release sets the buffer to null, so a tick still running after release skips
				// sending.
				if (echoData != null) {
					try {
						DatagramPacket pack = new DatagramPacket(
								echoData, 0, echoData.length,
								host, port
						);
						s.send(pack);
					} catch (IOException e) {
						LogManager.Debug(EchoProtocol.class, String.format(
								"echo exception:%s, port:%d , compareValue:%d",
								host.getHostAddress(), port,
								compareValue
						));
						sendEx = e;
					} catch (NullPointerException e) {
						
					}
				}
				
				// Unlike the timeout path, stop runs here before the callback.
				if (sendEx != null) {
					m_bEchoFailed = true;
					EchoProtocol.this.stop();
					onException(EchoProtocol.this, sendEx);
				}
			}
		}, 0, 100);
	}
	
	@Override
	public void stop() {
		try {
			// Before start, timer is null; the resulting exception is caught, so stop and release
			// can still be called.
			timer.cancel();
			timer.purge();
		} catch (Exception e) {
			
		}
		timer = null;
	}
	
	// packet operation
	@Override
	public boolean handleData(DatagramSocket sock, byte[] pkData) throws IOException {
		boolean bRet = false;

		// Any packet routed here, matching or not, extends the deadline.
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
		
		int echoedValue = Tool.byteArrayToInt(pkData, 4, 4, false);
		if (compareValue == echoedValue) {
			onEcho(this);
			bRet = true;
		}
		
		return bRet;
	}

	@Override
	public boolean compareHost(InetAddress host, int port) {
		if (dstHost != null && host != null &&
			dstHost.getHostAddress().equals(host.getHostAddress()) &&
			dstPort == port
		) {
			return true;
		}
	
		return false;
	}
	/**
	 * True after a timeout or send error; start clears it.
	 */
	public boolean IsEchoFailed(){
		return m_bEchoFailed ;
	}
}
