/*
 * Asks a host over UDP for a peer address and then probes that peer; subclasses supply onEcho,
 * onTimeout and onError. start sends a request carrying an 8-byte transaction id every 500 ms, and
 * the caller passes each received datagram to handleData, which dispatches on the command byte. A
 * DO_PUNCH reply names the peer's IP and port and replaces the request timer with one that sends
 * an ECHO to that peer every second. An ECHO received stops that timer and, unless suppressed,
 * reports the peer. Both timers share one deadline, which each packet handleData accepts pushes
 * forward by the timeout.
 */
package com.belbevo.Protocol;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PunchProtocol implements PunchProtocolHandlerInterface, PunchProtocolHandlerCallback {
	private static final boolean SHOW_PACKET_DETAIL = true;
	/**
	 * Every packet starts with these four bytes; PunchPacketHeader writes them and
	 * isValidPacketData checks them.
	 */
	static final private byte[] PROTOCOL_ID = {53, 53, 56, 54};
	
	/**
	 * Codes are consecutive from 0, so CMD_REQ_PUNCH is 8, CMD_DO_PUNCH 10, CMD_ECHO 11 and
	 * CMD_PURE_PUNCH 12; each is sent as the single byte at index 4.
	 */
	private static final int CMD_GET_TID 		 = 0;
	private static final int CMD_REPLY_TID 		 = CMD_GET_TID 		+ 1;
	private static final int CMD_QRY_LOADING	 = CMD_REPLY_TID	+ 1;
	private static final int CMD_REPLY_LOADING	 = CMD_QRY_LOADING 	+ 1;
	private static final int CMD_REG 			 = CMD_REPLY_LOADING+ 1;
	private static final int CMD_REPLY_REG 		 = CMD_REG 			+ 1;
	private static final int CMD_SILENCE_REG	 = CMD_REPLY_REG 	+ 1;
	private static final int CMD_UNREG 			 = CMD_SILENCE_REG 	+ 1;
	private static final int CMD_REQ_PUNCH 		 = CMD_UNREG 		+ 1;
	private static final int CMD_REQ_PUNCH_ERROR = CMD_REQ_PUNCH 	+ 1;
	private static final int CMD_DO_PUNCH 		 = CMD_REQ_PUNCH_ERROR + 1;
	private static final int CMD_ECHO 			 = CMD_DO_PUNCH 	+ 1;
	private static final int CMD_PURE_PUNCH 	 = CMD_ECHO 		+ 1;

	/**
	 * Only the 4-byte prefix is compared; a null array or one shorter than 4 bytes is rejected,
	 * and the command byte is not examined.
	 */
	static public boolean isValidPacketData(byte[] bytes){
		if(bytes == null || bytes.length < 4)
			return false;

		for(int i = 0; i < 4; ++i){
			if(bytes[i] != PROTOCOL_ID[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Milliseconds between request sends; the echo timer uses a fixed 1000 ms instead.
	 */
	private long TIME_INTERVAL_PUNCH = 500;

	/**
	 * Seconds, turned into timeoutTimeStamp, an absolute deadline in epoch milliseconds that both
	 * timer tasks test: 10 s gives now + 10000 ms.
	 */
	private int timeout = 10;
	private long timeoutTimeStamp = 0;
	/**
	 * Filled from start's tid and sent after the header in each request; release sets it to null,
	 * after which start returns early.
	 */
	private byte[] transactionId = new byte[8];
	/**
	 * Learned from DO_PUNCH; while dstHost is non-null, further DO_PUNCH packets are ignored and
	 * compareHost can match.
	 */
	private int dstPort;
	private InetAddress dstHost;
	
	private Timer requestTimer, punchTimer;
	private int echoSN = 0;
	
	private boolean isStopPunchCallback;

	@Override
	public void release(){
		stop();
		this.transactionId = null;
		this.dstHost = null;
	}
	
	/**
	 * A non-positive value is logged and ignored, leaving both the timeout and the running
	 * deadline unchanged.
	 */
	@Override
	public void setTimeout(int seconds){
		if(seconds <= 0){
			LogManager.ErrorLog(getClass(), "PunchProtocol::setTimeout, t <= 0");
			return;
		}
		timeout = seconds;
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
	}
	
	/**
	 * With the default 10 s, the task sends at 0, 500, ..., 9500 ms and calls onTimeout at the
	 * 10000 ms tick instead: about 20 requests, unless a handled packet moves the deadline.
	 */
	@Override
	public void start(final DatagramSocket socket, byte[] tid, final InetAddress host, final int port){
		LogManager.Debug(PunchProtocol.class, String.format("start request punch:%s, port:%d", host.getHostAddress(), port));
		if(socket == null){
			LogManager.ErrorLog(getClass(), "PunchProtocol::start, socket == null");
			return;
		}
		if(transactionId == null){
			LogManager.Debug(PunchProtocol.class, "transactionId == null --> return");
			return;
		}
		// tid must hold at least 8 bytes; only the first 8 are used.
		System.arraycopy(tid, 0, transactionId, 0, 8);
		
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
		requestTimer = null;
		requestTimer = new Timer("RequestPunchTimer", true);
		
		// keep sending punch requests until the timeout expires
		requestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked before sending, so no request goes out past the deadline; cancel ends
				// only this task, and stop or release cancels the Timer itself.
				if (timeout > 0 && System.currentTimeMillis() >= timeoutTimeStamp) {
					onTimeout(PunchProtocol.this);
					this.cancel();
					return;
				}
				
				// A failed send is swallowed, so the next tick simply tries again.
				try {
					request(socket, host, port);
				} catch (IOException e) {
				}
			}
			
		}, 0, TIME_INTERVAL_PUNCH);
	}
	
	@Override
	public void stop(){
		try {
			requestTimer.cancel();
			requestTimer.purge();
		} catch (Exception exp) {
		}
		requestTimer = null;
		try {
			punchTimer.cancel();
			punchTimer.purge();
		} catch (Exception exp) {
		}
		punchTimer = null;
	}
	
	@Override
	public void stopPunchCallback(boolean stop){
		isStopPunchCallback = stop;
	}
	
	/**
	 * The prefix is not checked here. Codes 0 to 9, CMD_REQ_PUNCH_ERROR included, all count as a
	 * failed request; CMD_PURE_PUNCH and unknown codes get no action.
	 */
	@Override
	public void handleData(final DatagramSocket socket, byte[] data) throws IOException{
		if(data == null || data.length < PunchPacketHeader.HEADER_LENGTH)
			return;
		int cmd = data[4];
		switch(cmd){
		case CMD_DO_PUNCH:
			handleDoPunch(socket, data, PunchPacketHeader.HEADER_LENGTH);
			break;
		case CMD_ECHO:
			handleEcho(socket, data);
			break;
		
		case CMD_GET_TID   	 	  :
		case CMD_REPLY_TID 		  :
		case CMD_QRY_LOADING	  :
		case CMD_REPLY_LOADING:
		case CMD_REG 			  :
		case CMD_REPLY_REG 		  :
		case CMD_SILENCE_REG	  :
		case CMD_UNREG 			  : 
		case CMD_REQ_PUNCH 		  :
		case CMD_REQ_PUNCH_ERROR  :
			handleRequestError();
			break;
		}
		
		// Runs for every packet of at least 5 bytes, whatever its command, so incoming traffic
		// keeps the running timer from timing out.
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
	}
	
	/**
	 * Returns false while no peer is known, including after release.
	 */
	@Override
	public boolean compareHost(SocketAddress info){
		boolean result = false;
		if(info == null || this.dstHost == null) {
			return result;
		}
		// The text is "[host]/ip:port": the address follows the last slash.
		String[] arr = info.toString().split("/");
		arr = arr[arr.length - 1].split(":");
		if(arr.length < 2){
			LogManager.ErrorLog(getClass(), "info.length < 2");
			return result;
		}
		String ip = arr[0];
		int port = Integer.valueOf(arr[1]);
		result = this.dstHost.getHostAddress().equals(ip) && this.dstPort == port;
		return result;
	}	

	/**
	 * Builds a 13-byte packet: the 5-byte header with CMD_REQ_PUNCH, then the 8-byte transaction
	 * id.
	 */
	private void request(DatagramSocket socket, InetAddress host, int port) throws IOException {
		if(socket == null || host == null)
			return;
		PunchPacketHeader h = new PunchPacketHeader();
		h.setCommand(CMD_REQ_PUNCH);
		
		ByteBuffer bb = ByteBuffer.allocate(13);
		bb.order(ByteOrder.nativeOrder());
		bb.put(h.array());
		bb.put(transactionId);
		bb.flip();
		bb.clear();
		// array() returns the whole backing array regardless of position, so all 13 bytes are
		// sent.
		byte[] bytes = bb.array();
		send(socket, bytes, 0, bytes.length, host, port);
		h.release();
	}

	private void send(DatagramSocket socket, byte[] data, int offset, int len, InetAddress host, int port) throws IOException {
		DatagramPacket dp = new DatagramPacket(data, offset, len, host, port);
		socket.send(dp);
	}

	/**
	 * Any ECHO stops the echo timer, so the first reply from the peer ends the probing.
	 */
	private void handleEcho(DatagramSocket socket, byte[] data) throws IOException {
		LogManager.FrameworkLog(PunchProtocol.class, "handleEcho,isStopPunchCallback="+isStopPunchCallback);
		try {
			punchTimer.cancel();
			punchTimer.purge();
		} catch (Exception e) {
		}
		punchTimer = null;
		
		// stopPunchCallback(true) suppresses onEcho but the echo timer is still stopped. An echo
		// before DO_PUNCH has named the peer is not reported either.
		if (!isStopPunchCallback && dstHost != null){
			LogManager.FrameworkLog(PunchProtocol.class, String.format("onEcho\nIp:%s, port:%d", dstHost.getHostAddress(), dstPort));

			onEcho(dstHost, dstPort);
		}
	}

	/**
	 * Only the first DO_PUNCH counts. The payload after the header must hold 6 bytes, 4 for the
	 * IPv4 address and 2 for the port; otherwise the packet is ignored and requesting continues.
	 */
	private void handleDoPunch(final DatagramSocket socket, byte[] data, int offset) {
		if(this.dstHost != null) {
			LogManager.Debug(getClass(), "PunchProtocol::handleDoPunch, dstHost != null --> return");
			return;
		}
		
		if (data == null || offset < 0 || data.length < offset + 6)
			return;
		try {
			requestTimer.cancel();
			requestTimer.purge();
		} catch (Exception exp) {
		}
		requestTimer = null;

		int ip = Tool.byteArrayToInt(data, offset, 4, false);
		offset += 4;
		// The 0xffff mask keeps the port in 0..65535, e.g. bytes read as -1 become port 65535.
		int port = Tool.byteArrayToShort(data, offset, 2, true) & 0xffff;
		
		try {
			// If resolution fails, dstHost returns to null so a later DO_PUNCH can still be
			// accepted; the request timer is already cancelled by then.
			dstHost = InetAddress.getByName(Tool.intToIp(ip, true));
			if(port < 0) {
				port = port * (-1) + ((Short.MAX_VALUE + 1) + port);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			dstHost = null;
			return;
		}
		this.dstPort = port;
		String title = String.format("command=[%s]\n", "DO_PUNCH");
		String strIp = String.format("ip=%d\n", ip);
		String humanIp = String.format("human ip=%s\n", dstHost.getHostAddress());
		String humanPort = String.format("port=%d\n", dstPort);
		LogManager.FrameworkLog(PunchProtocol.class, title + "{\n" + strIp + humanIp + humanPort + "}\n");
		
		// Clears any leftover timer, then restarts the deadline so the echo phase gets a full
		// timeout.
		stop();
		
		timeoutTimeStamp = System.currentTimeMillis() + timeout * 1000;
		punchTimer = null;
		punchTimer = new Timer("PunchTimer", true);
		
		// send an echo to the punched host every second until the timeout expires
		punchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (timeout > 0 && System.currentTimeMillis() >= timeoutTimeStamp) {
					onTimeout(PunchProtocol.this);
					try {
						punchTimer.cancel();
						punchTimer.purge();
					} catch (Exception e) {
					}
					punchTimer = null;

					return;
				}
				PunchPacketHeader h = new PunchPacketHeader();
				h.setCommand(CMD_ECHO);

				// A 9-byte packet: header with CMD_ECHO, then the 4-byte echoSN in native byte
				// order.
				ByteBuffer bb = ByteBuffer.allocate(PunchPacketHeader.HEADER_LENGTH + 4);
				bb.order(ByteOrder.nativeOrder());
				bb.put(h.array());
				bb.putInt(echoSN);
				bb.flip();
				bb.clear();
				byte[] data = bb.array();
				// Unlike the request timer, a send failure cancels the echo timer, so probing ends
				// without onTimeout.
				try {
					send(socket, data, 0, data.length, PunchProtocol.this.dstHost, PunchProtocol.this.dstPort);
				} catch (IOException e) {
					e.printStackTrace();
					LogManager.FrameworkLog(PunchProtocol.class, String.format("IOException, punch timer will stop..."));
					try {
						punchTimer.cancel();
						punchTimer.purge();
					} catch (Exception exp) {
					}
					punchTimer = null;
					LogManager.FrameworkLog(PunchProtocol.class, String.format("Punch timer stopped."));
				}							
				h.release();
			}
			
		}, 0, 1000);
	}
	
	/**
	 * Stops requesting and reports onError; an echo timer already running is left alone.
	 */
	private void handleRequestError(){
		try {
			requestTimer.cancel();
			requestTimer.purge();
		} catch (Exception exp) {
		}
		requestTimer = null;
		LogManager.FrameworkLog(PunchProtocol.class, "onError");
		onError();
	}
	
	/**
	 * Holds PROTOCOL_ID at bytes 0 to 3 and the command at byte 4, which stays 0 until setCommand.
	 */
	class PunchPacketHeader {
		public static final int HEADER_LENGTH = 5;
		private ByteBuffer buffer;

		public PunchPacketHeader() {
			buffer = ByteBuffer.allocate(HEADER_LENGTH);
			buffer.order(ByteOrder.nativeOrder());

			buffer.put(PROTOCOL_ID);
		}
		public void release(){
			this.buffer = null;
		}

		/**
		 * Absolute put, so the buffer position does not move; after release it does nothing.
		 */
		public void setCommand(int cmd) {
			if (buffer == null){
				return;
			}
			buffer.put(4, (byte) cmd);
		}
		/**
		 * Returns -1 after release; the byte is sign-extended.
		 */
		public int getCommand() {
			if(buffer == null) {
				return -1;
			}
			return buffer.get(4);
		}

		/**
		 * Returns the backing array itself, or null after release, so callers read it before
		 * releasing.
		 */
		public byte[] array() {
			if (buffer == null)
				return null;
			buffer.flip();
			buffer.clear();

			return buffer.array();
		}
	}
}
