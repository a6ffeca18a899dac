/*
 * Implements a reliable channel over UDP: a handshake with a random 10-byte verify code, packets
 * that share a 20-byte header, sequence-numbered reliable data held until acknowledged, and a
 * 16-bit ACK bitmap for selective acknowledgement and resend. connectToHost blocks until
 * handleData, called with each received datagram, sees the connect response. handleData then moves
 * the connection state and dispatches by command byte. Outgoing reliable packets wait in
 * writeQueue and a one-second timer resends them until an ACK section removes them. Incoming
 * reliable payloads are stored in readQueue by SN and drained strictly in SN order by readData,
 * with events reported through the on... callbacks.
 */
package com.belbevo.Protocol;

import com.belbevo.AiwiPacket.AckSection;
import com.belbevo.AiwiPacket.ReliableSN;
import com.belbevo.Framework.ByteArrayData;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VirtualTcpProtocol.java<br>
 * 
 * 目的：提供可靠性傳輸機制（依SN和ACK來解決封包順序問題及封包丟失）
 */
public abstract class VirtualTcpProtocol implements VirtualTcpProtocolInterface, VirtualTcpProtocolCallback
{
	// Macro Constant
	private static final int HEADER_LENGTH = 20;
	/**
	 * Command codes go in header byte 18, which handleData reads back as the command.
	 */
	private static final int VT_PROT_CMD_REQUEST_CONN = 0x000A;
	private static final int VT_PROT_CMD_CONN_RESPONSE = 0x000B;
	private static final int VT_PROT_CMD_CONN_OK = 0x000C;
	private static final int VT_PROT_CMD_UDP_DATA = 0x000D;
	private static final int VT_PROT_CMD_RELIABLE_DATA = 0x000E;
	private static final int VT_PROT_CMD_EXCEPTION_DISCONN = 0x000F;
	private static final int VT_PROT_CMD_EXCEPTION_REJECT = 0x0010;
	@SuppressWarnings("unused")
	private static final int VT_PROT_CMD_EXCEPTION_INVALID_SN = 0x0011;
	/**
	 * 65535-20-20-8 = 65487 bytes, the largest payload per packet; writeData and writeReliableData
	 * split larger input into chunks of this size.
	 */
	private static final int MAX_DATA_LENGTH = 65535-HEADER_LENGTH-20-8;
	/**
	 * Written as the first four bytes of every packet and checked by isValidPacketData.
	 */
	private static final int PROTOCOL_ID = 0x4983A06F;
	/**
	 * Sequence numbers wrap modulo this value, so after 1234567889 the next SN is 0.
	 */
	private static final int SN_MAX_VALUE = 1234567890;
	
	// State
	enum ConnectionState
	{
		CONNECTING, // 連線中
		CONNECTED, // 已連線
		DISCONNECTING, // 斷線中
		DISCONNECTED, // 已斷線
		EXCEPTION		// 發生例外狀況
	}
	
	// Member
	private InetAddress dstHost;
	private int dstPort;
	private int maxRemotePacketSize;
	private ConnectionState state;
	/**
	 * Reliable packets sent but not yet acknowledged, keyed by their SN as a string; insertion
	 * order is kept so the resend timer sends the oldest first.
	 */
	private Map<String, DatagramPacket> writeQueue;
	/**
	 * Received reliable payloads keyed by SN string until readData consumes them in SN order.
	 */
	private Map<String, ByteArrayData> readQueue;
	/**
	 * Width of the ACK bitmap: bit i of the 16-bit flag stands for SN ackSN-1-i.
	 */
	private int SIZE_BITSET_ACK = 16;		// ACK-BITS buffer size
	private ReliableSN currentWriteSN;				// 目前寫入可靠性資料的流水號(Range : 0~SN_MAX_VALUE)
	private ReliableSN currentReadSN;
	private AckSection ackSection;						// ACK段
	/**
	 * Count of sendAckSection calls since the last ACK section actually sent.
	 */
	private int sendAckCount = 0;
	private byte[] clientVerifyCode;					// 客戶端驗證碼(亂數產生)
	private int serverCode;						// 伺服端代碼
	/**
	 * Bytes of the next in-order payload already copied out, kept across readData calls so a
	 * payload larger than the caller's buffer is read in pieces.
	 */
	private int dataReadOffset;
	private Timer sendAckSectionTimer;
	private Timer resendPacketTimer;
	/**
	 * -1 until a reliable packet with the disconnect flag arrives; then holds that packet's SN.
	 */
	private ReliableSN disconnectSN;
	private long timeoutTimestamp;
	/**
	 * In seconds; 0 means connectToHost waits without a deadline.
	 */
	private int connectionTimeout;
	/**
	 * Peer-supplied number of ACK timer ticks to skip between ACK sections, 0 to 15.
	 */
	private int delayAckCount;	// 預設為不延遲
	
	
	// Constructor
	public VirtualTcpProtocol()
	{
	    SecureRandom r = new SecureRandom();
	    
		currentWriteSN =new ReliableSN();
		// Initial write SN is random in 17..116, so it starts above the 16-slot ACK window.
		currentWriteSN.sn = r.nextInt(100) + SIZE_BITSET_ACK + 1;
		clientVerifyCode = new byte[10];
		serverCode = 0;
		currentReadSN = new ReliableSN();
		currentReadSN.sn = 0;
		ackSection = new AckSection();
		state = ConnectionState.DISCONNECTED;
		delayAckCount = 0;//預設為不延遲
		readQueue = Collections.synchronizedMap(new HashMap<String, ByteArrayData>());
		writeQueue = Collections.synchronizedMap(new LinkedHashMap<String, DatagramPacket>());
		disconnectSN = new ReliableSN();
		disconnectSN.sn = -1;
	}
	
	
	// Internal Member Function
    public void release()
    {
        // Takes the same lock as didWriteData and reset, so no packet is built while fields are
        // being nulled.
        synchronized (this)
        {
            LogManager.Debug(VirtualTcpProtocol.class, "124 synchronizing");
            
            // After this the instance can't connect again, since SN holders and queues become
            // null; reset keeps them.
            this.currentWriteSN = null;	
            
            this.clientVerifyCode = null;					
            this.currentReadSN = null;	
            ackSection.release();
            ackSection = null;
            dstHost = null;		
            
            // Stop Timer
            try
            {
                // The timer may never have been created; the empty catch absorbs the resulting
                // exception.
                this.sendAckSectionTimer.cancel();
                this.sendAckSectionTimer.purge();
            }
            catch (Exception e)
            {
            }
            sendAckSectionTimer = null;
            
            // Stop Timer
            try
            {
                this.resendPacketTimer.cancel();
                this.resendPacketTimer.purge();
            }
            catch (Exception e)
            {
            }
            resendPacketTimer = null;
            
            this.readQueue.clear();
            this.readQueue = null;
            this.writeQueue.clear();
            this.writeQueue = null;
            
            this.disconnectSN = null;
        }
    }
	
	public void reset()
	{
	    // Unlike release, keeps SN holders, verify code and queue objects so the instance can
	    // connect again.
	    synchronized (this)
	    {
	        LogManager.Debug(VirtualTcpProtocol.class, "162 synchronizing");
	        
	        if (this.resendPacketTimer != null)
	        {
	            try
	            {
	                this.resendPacketTimer.cancel();
	                this.resendPacketTimer.purge();
	            }
	            catch (Exception e)
	            {
	            }
	            this.resendPacketTimer = null;
	        }
	        
	        if (this.sendAckSectionTimer != null)
	        {
	            try
	            {
	                this.sendAckSectionTimer.cancel();
	                this.sendAckSectionTimer.purge();
	            }
	            catch (Exception e)
	            {
	            }
	            this.sendAckSectionTimer = null;
	        }
	        
	        if (this.writeQueue != null)
	        {
	            this.writeQueue.clear();
	        }
	        if (this.readQueue != null)
            {
                this.readQueue.clear();
            }
	        
	        this.state = ConnectionState.DISCONNECTED;
	    }
	}
	
	/**
	 * Needs no connection state: a datagram qualifies only if it has at least 4 bytes and they
	 * decode to PROTOCOL_ID.
	 */
	public static boolean isValidPacketData(byte[] data)
	{
	    if (data != null && data.length >= 4)
	    {
    	    int protocolID;
            protocolID = Tool.byteArrayToInt(data, 0, 4, false);
            if (protocolID == PROTOCOL_ID)
            {
                return true;    
            }
	    }
	    return false;
	}
	
	public void setConnectionTimeout(int time)
	{
		// Non-positive values are logged and ignored, leaving the previous timeout in place.
		if (time <= 0)
			LogManager.ErrorLog(this.getClass(), "VirtualTcpProtocol::setConnectionTimeout, time <= 0");
		else
			this.connectionTimeout = time;
	}

	/**
	 * Blocks the caller, polling every 500 ms, until handleData moves state to CONNECTED; does
	 * nothing unless the state is DISCONNECTED.
	 */
	public void connectToHost(final DatagramSocket socket, InetAddress host, int port) throws Exception
	{
		if (state != ConnectionState.DISCONNECTED)
		{
			LogManager.FrameworkLog(VirtualTcpProtocol.class, String.format("connectToHost failed! 因為目前狀態為:%s", state.toString()));
			return;
		}
		else if (host != null)
		{
			LogManager.Debug(VirtualTcpProtocol.class, String.format("connectToHost:%s, port:%d", host.getHostAddress(), port));
		}
		else
		{
			LogManager.ErrorLog(VirtualTcpProtocol.class, "host == null");
			return;
		}

		dstHost = host;
		dstPort = port;
		
		// Create ClientVerifyCode
		SecureRandom r = new SecureRandom();
		// A fresh verify code per connection; handleData drops any datagram whose bytes 4..13
		// differ, so packets carrying an earlier code are ignored.
		for (int i = 0; i < clientVerifyCode.length; i++)
		{
			clientVerifyCode[i] = (byte)r.nextInt(255);
		}
		
		boolean block = true;
		long deadline;
		if (connectionTimeout == 0)
		   deadline = 0;//無限制等待
		else
		   deadline = System.currentTimeMillis() + (connectionTimeout * 1000);
		
		int iSendCount = 0;
		while (block)
		{
			if (deadline != 0)
			{
				if (System.currentTimeMillis() > deadline)
				{
					onConnectionTimeout(host, port);
					throw new Exception("Connection time out.");
				}
			}

			switch (state)
			{
			// Still waiting for the response, so the request is sent again on each 500 ms pass.
			case CONNECTING:
			    iSendCount++;
				requestConnection(socket);
				break;
			case CONNECTED:	// 連線通知客戶端連線成功
				block = false;// 結束Blocking
				break;			
			case DISCONNECTING:		
			case EXCEPTION:	// 通訊發生例外狀況(直接上層)
			    throw new SocketException("連線已被強制中斷!!");
			case DISCONNECTED:
				// First pass: move to CONNECTING, forget any old disconnect SN, send the request
				// and start the resend timer.
				state = ConnectionState.CONNECTING;
                this.onConnecting(host, port);
                disconnectSN.sn = -1;
                iSendCount++;
                requestConnection(socket);
                
                try
                {
                    this.resendPacketTimer.cancel();
                    this.resendPacketTimer.purge();
                }
                catch (Exception e)
                {
                }
                resendPacketTimer = null;
                // Daemon timer that every second resends every packet still in writeQueue; only
                // reliable packets enter that queue, so handshake requests are repeated by this
                // loop instead.
                resendPacketTimer = new Timer("ResendPacketTimer", true);
                resendPacketTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        synchronized (writeQueue)
                        {
                            if (writeQueue != null)
                            {
                                for (Map.Entry<String, DatagramPacket> entry : writeQueue.entrySet())
                                {
                                    DatagramPacket pack = entry.getValue();
                                    if (pack != null)
                                    {
                                        try
                                        {
                                            socket.send(pack);
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, 0, 1000);
				break;			
			}
			
			try
			{	
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				throw e;
			}
			
			// Six sends with a 500 ms sleep after each give up after about three seconds, even
			// when connectionTimeout allows longer.
			if (iSendCount >= 6)
			    throw new SocketException("Connect to Game Timeout.");
		}
	}
	
	/**
	 * Header layout read here: protocol id at 0..3, verify code at 4..13, server code at 14..17,
	 * command at 18, flags at 19.
	 */
	public void handleData(final DatagramSocket socket, byte[] data) throws Exception
	{
		if (data == null)
			throw new Exception("data is null");
		
		// 檢查封包來源是否為正確來源
		Exception exception = null;
		byte[] verifyCode = new byte[10];
        System.arraycopy(data, 4, verifyCode, 0, 10);
        for (int i = 0; i < 10; i++)
        {
            if (clientVerifyCode[i] != verifyCode[i])
                return;
        }		
		
		// Get Extend Algorithm
		byte flag = data[19];
		BitSet flagBits = new BitSet(8);
		int i = 0;
		for (i = 0; i < 8; i++)
		{
			if ((0x01 << i & flag) > 0)
				flagBits.set(i);
		}
		int delay = 0;
		for (i = 4; i < 8; i++)
		{
			if (flagBits.get(i))
				delay += Math.pow(2, (i-4));
		}
		delayAckCount = delay;
		// 取得封包相關旗標
		boolean isHasAckSection = flagBits.get(0); 
		boolean isDisconnectFlag = flagBits.get(1);
		if (isDisconnectFlag)
		{
			LogManager.Debug(this.getClass(), "handleData, isDisconnectFlag == true");
		}
		
		// Handle Data by command
		int command = data[18];
		switch (state)
		{
		case CONNECTING:
			if (command == VT_PROT_CMD_CONN_RESPONSE)
			{
				// The connect response carries the server code at 14, the server's starting SN at
				// 20 and its max packet size at 24.
				serverCode = Tool.byteArrayToInt(data, 14, 4, false);
				currentReadSN.sn = Tool.byteArrayToInt(data, 20, 4, false);
				maxRemotePacketSize = Tool.byteArrayToInt(data, 24, 4, false);
				// Flag -1 (all 16 bits set) marks every slot before the server's SN as received,
				// so the window can slide from the start.
				updateAckSN_Flag(currentReadSN.sn, (short)-1);
				
				
				LogManager.FrameworkLog(VirtualTcpProtocol.class, String.format("[%s], ServerCode:%d, ServerSN:%d", "VT_PROT_CMD_CONN_RESPONSE", serverCode, currentReadSN.sn));
				state = ConnectionState.CONNECTED;
				try
				{
					LogManager.FrameworkLog(VirtualTcpProtocol.class, "通訊連接成功");
					// Confirms the handshake to the server before the callback runs; a failure
					// here is rethrown at the end, with state already CONNECTED.
					didWriteData(socket, VT_PROT_CMD_CONN_OK, (byte)0, null, 0, 0);
					// 通知客戶端連線成功
					onConnected(dstHost, dstPort);
				}
				catch (Exception e)
				{
					LogManager.Debug(VirtualTcpProtocol.class, String.format("Exception:%s", e.toString()));
					exception = e;
				}
			}			
			break;			
		case CONNECTED:
			switch (command)
			{
			case VT_PROT_CMD_RELIABLE_DATA:
				handleReliableUdpData(socket, data, isDisconnectFlag);
				break;
			case VT_PROT_CMD_UDP_DATA:
				try
				{
					handleUdpData(socket, data, isHasAckSection);
				}
				catch (Exception e)
				{
					exception = e;
				}
				break;
			// The peer ended or refused the connection: report it, then clear queues and stop
			// timers.
			case VT_PROT_CMD_EXCEPTION_DISCONN:
			case VT_PROT_CMD_EXCEPTION_REJECT:
				switch(state)
				{
				case DISCONNECTING:
				case DISCONNECTED:
					break;
				default:
					synchronized (this)
					{				
						LogManager.Debug(VirtualTcpProtocol.class, "363 synchronizing");
						LogManager.Debug(VirtualTcpProtocol.class, "123");
						onHostDisconnect(dstHost, dstPort, true);
						disconnected();
						break;
					}
				}
				
				break;
			}			
			break;
		// While disconnecting, reliable data is still accepted and ACK sections still clear
		// writeQueue; plain data without an ACK section is dropped.
		case DISCONNECTING:
			switch (command)
			{
			case VT_PROT_CMD_RELIABLE_DATA:
				handleReliableUdpData(socket, data, isDisconnectFlag);
				break;
			case VT_PROT_CMD_UDP_DATA:
				if (isHasAckSection)
				{
					try
					{
						handleUdpData(socket, data, isHasAckSection);
					}
					catch (Exception e)
					{
					    exception = e;
					}
				}
				break;
			}
			// 待送資料皆已確認後才完成斷線
			if (writeQueue.size() == 0)
			{
				try
				{
					// A send failure is kept and rethrown, but disconnected() still runs.
					exceptionDisconnect(socket);
				}
				catch (Exception e)
				{
					exception = e;
				}
				disconnected();
			}
			break;
		case DISCONNECTED:
            // Any verified packet after teardown gets a reject reply.
            exceptionReject(socket);
            break;
		case EXCEPTION:
		    exceptionReject(socket);
		    exception = new SocketException("連線已被強制中斷!!");
			// 如果timer不為null,則立即關閉
			try
			{
				this.sendAckSectionTimer.cancel();
				this.sendAckSectionTimer.purge();
			}
			catch (Exception e)
			{
			}
			sendAckSectionTimer = null;
			break;
		}
		
		// Exceptions from callbacks or sends are held back so state changes finish first, then
		// rethrown to the caller.
		if (exception != null)
		    throw exception;
	}
	
	public void writeData(final DatagramSocket socket, byte[] data, int offset, int length) throws Exception
	{
		// Unreliable send that does nothing unless CONNECTED. Example: length 100000 goes out as
		// 65487 then 34513 bytes; length 0 still sends one header-only packet.
		if (state != ConnectionState.CONNECTED)
			return;
		
		this.checkingParams(data, offset, length);
		
		// 超過最大傳送大小，分包傳送
		int idx = offset;
		int len = length;
		int sendLength = 0;
		do
		{
			if (len > MAX_DATA_LENGTH)
			{
				sendLength = MAX_DATA_LENGTH;
			}
			else
			{
				sendLength = len;
			}
			this.didWriteData(socket, VT_PROT_CMD_UDP_DATA, (byte)0, data, idx, sendLength);
			len -= sendLength;
			if (len == 0)
				break;
			idx += sendLength;
		} while (true);		
	}

	public void writeReliableData(final DatagramSocket socket, byte[] data, int offset, int length) throws Exception
	{		
		// Splits like writeData, but each chunk gets its own SN and stays in writeQueue until
		// acknowledged.
		if (state != ConnectionState.CONNECTED)
			return;
		 
		this.checkingParams(data, offset, length);
		
		int idx = offset;
		int len = length;
		int sendLength = 0;
		do
		{
		    if (len > MAX_DATA_LENGTH)
            {
                sendLength = MAX_DATA_LENGTH;
            }
            else
            {
                sendLength = len;
            }
            this.didWriteData(socket, VT_PROT_CMD_RELIABLE_DATA, (byte)0, data, idx, sendLength);
            len -= sendLength;
            if (len == 0)
                break;
            idx += sendLength;
        } while (true);     
	}
	/**
	 * 外部輸入要處理的資料緩衝區\n
	 * @param buffer 資料緩衝區
	 * @param bCommand 命令代碼
	 * @throws Exception
	 * 
	 * 資料流取出資料
	 */
	public void readData(byte[] buffer, byte bCommand) throws Exception
	{
		// Fills the whole buffer from payloads in SN order, polling every 20 ms; returns only once
		// buffer.length bytes are copied and throws once the state leaves CONNECTED.
		if (buffer == null)
		{
	        throw new NullPointerException("參數錯誤，readData緩衝為NULL");
	    }
		if (buffer.length <= 0)
		{
		    throw new NullPointerException("參數錯誤，readData緩衝長度為零");
		}
		
		int offset = 0;
		int totalBufferLength = buffer.length;
		while (state == ConnectionState.CONNECTED)
		{
			// 嘗試讀取資料
			while (readQueue.size() > 0)
			{
				// Only the SN right after the last consumed one is read, so packets that arrived
				// out of order wait in readQueue.
				ByteArrayData bufferData = readQueue.get(String.valueOf((currentReadSN.sn + 1) % SN_MAX_VALUE));
				if (bufferData != null)
				{
					byte[] data = bufferData.getData();
					// Example: a 10-byte buffer with queued payloads of 6 and 8 bytes copies all
					// 6, then 4 of the 8, leaving dataReadOffset 4 for the next call.
					int usableLength = buffer.length - offset;
					int tmpLength = data.length - dataReadOffset;
					usableLength = (usableLength > tmpLength) ? tmpLength : usableLength;
					System.arraycopy(data, dataReadOffset, buffer, offset, usableLength);
					offset += usableLength;
					dataReadOffset += usableLength;
					// A fully copied payload is released and its SN becomes the last one read; an
					// empty payload advances the SN without copying any bytes.
					if (dataReadOffset >= data.length)
					{
						dataReadOffset = 0;
						bufferData.release();
						readQueue.remove(String.valueOf((currentReadSN.sn + 1) % SN_MAX_VALUE));
						currentReadSN.sn++;
						currentReadSN.sn = currentReadSN.sn % SN_MAX_VALUE;					
					}
					
					
					// 回報檔案接收進度
					if (bCommand == AiwiProtocol.AIWI_PROT_CMD_SEND_MODULE_FILE)
					{
					    this.onRecvFileProgress(totalBufferLength, offset);
					}
					
					if (offset >= totalBufferLength)
						return;
				}
			}
			
			Thread.sleep(20);
		}
		
		// 通知連線中斷
		throw new Exception("Socket disconnected.");
	}
	
	public void close(final DatagramSocket socket) throws IOException
	{
		// When connected, sends a reliable packet with flag 0xFF, which sets every flag bit
		// including bit 1, the bit handleData reads as a disconnect request. Local teardown
		// follows without waiting for an ACK.
		if (state == ConnectionState.CONNECTED)
		{
			LogManager.Debug(this.getClass(), "send close command.");
			this.didWriteData(socket, VT_PROT_CMD_RELIABLE_DATA, (byte)0xFF, null, 0, 0);
		}
		else if (dstHost != null)	// no host before connectToHost: nobody to tell
			this.didWriteData(socket, VT_PROT_CMD_EXCEPTION_DISCONN, (byte)0xFF, null, 0, 0);
		
		this.disconnected();
	}
	
	/**
	 * 檢查寫入參數範圍
	 * @param data
	 */
	private void checkingParams(byte[] data, int offset, int length) throws Exception
	{
		// Offset must be a valid index of data, and offset+length must stay within it.
		if (data != null && offset > data.length-1)
		{
			throw new Exception("參數錯誤，Offset超出索引值.");
		}
		else if (length < 0)
		{
			throw new Exception("參數錯誤，length不可小於零.");
		}
		else if (data.length < offset+length)
		{
			throw new Exception("參數錯誤，length超出索引值.");
		}
	}

	/**
	 * Builds and sends one packet under the instance lock, so the SN increment, the queue insert
	 * and the send stay together for concurrent writers. The layout, in native byte order, is
	 * protocol id, 10-byte verify code, server code, command byte, flag byte, then a 4-byte SN for
	 * reliable data, then the payload.
	 */
	private void didWriteData(final DatagramSocket socket, int command, byte flag, byte[] data, int offset, int length) throws IOException
	{
		IOException exception = null;
	    synchronized (this)
        {
            // Create Protocol Packet
            int dataLength = (data==null) ? 0 : length;
            int extendLength = (command == VT_PROT_CMD_RELIABLE_DATA) ? 4 : 0;
            ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + extendLength + dataLength);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(PROTOCOL_ID);
            buffer.put(clientVerifyCode);
            buffer.putInt(serverCode);
            buffer.put((byte)command);
            buffer.put(flag);        
            
            // 可靠性傳送
            if (command == VT_PROT_CMD_RELIABLE_DATA)
            {
            	// The SN is incremented before use, so the first reliable packet carries the
            	// handshake SN plus one.
            	currentWriteSN.sn++;
            	currentWriteSN.sn = currentWriteSN.sn % SN_MAX_VALUE;
            	buffer.putInt(currentWriteSN.sn);
            }
            
            if (data != null)
                buffer.put(data, offset, length);
            // flip and clear leave the content untouched; array() returns the whole backing array,
            // exactly the allocated size.
            buffer.flip();
            buffer.clear();
            
            // Send Packet
            byte[] bytes = buffer.array();
            DatagramPacket pack = new DatagramPacket(bytes, bytes.length, dstHost, dstPort);
            if (command == VT_PROT_CMD_RELIABLE_DATA)
            {
                // A queue above 17 entries (the window plus one) is only logged; the packet is
                // still queued.
                if (this.writeQueue.size() <= SIZE_BITSET_ACK + 1)
                {
                    writeQueue.put(String.valueOf(currentWriteSN.sn), pack);
                }
                else
                {
                    LogManager.Debug(VirtualTcpProtocol.class, String.format("[WARNING]writeQueue.size(%d) > (SIZE_BITSET_ACK+1)", writeQueue.size()));
                    writeQueue.put(String.valueOf(currentWriteSN.sn), pack);
                }
            }
            
            try
            {
            	socket.send(pack);
            }
            catch (IOException e)
            {
                // Kept and rethrown after the lock is released.
                exception = e;
            }
        }
	    
	    if (exception != null)
	        throw exception;
	}

	private void handleUdpData(final DatagramSocket socket, byte[] buffer, boolean isHaveAckSection) throws IOException
	{
		// Plain data without an ACK section goes straight to onReceiveUdpData with the header
		// removed. An ACK section holds the peer's ACK SN at bytes 20..23 and a 2-byte flag at
		// 24..25.
		if (isHaveAckSection == false)
		{
			// 取得收到的封包資料
			int dataLength = buffer.length - HEADER_LENGTH;
			byte[] data = new byte[dataLength];
			System.arraycopy(buffer, HEADER_LENGTH, data, 0, dataLength);
			
			// 處理不可靠性資料
			this.onReceiveUdpData(dstHost, dstPort, data);
			return;
		}
		
		// ====
		// 取得ACK序號
		// ====
		int ackSN = Tool.byteArrayToInt(buffer, 0+HEADER_LENGTH, 4, false);
		
	    
		// ===
		// 將queue中的SN移除
		// ===
		if (writeQueue != null) 
		{
		    //remove from writeQueue
		    writeQueue.remove(String.valueOf(ackSN));
		    // Turns the 2-byte flag into a BitSet in which bit i refers to SN ackSN-1-i.
		    byte[] baFlag = Tool.shortToByteArray(Tool.byteArrayToShort(buffer, 0+HEADER_LENGTH+4, 2, true), false);
            BitSet bs = Tool.byteArrayToBitSet(baFlag, 0, baFlag.length);
            for (int i = 0; i < SIZE_BITSET_ACK; i++)
            {
                // Adding SN_MAX_VALUE keeps the result non-negative across the wrap: ackSN 0 with
                // i 0 gives 1234567889.
                int sn = (ackSN - 1 - i + SN_MAX_VALUE) % SN_MAX_VALUE;
                // A set bit confirms delivery and frees the packet; a clear bit marks a gap and
                // resends the queued packet at once. Example: ackSN 50 with bit 0 set and bit 1
                // clear removes 49 and resends 48 if it is still queued.
                if (bs.get(i))
                {
                    writeQueue.remove(String.valueOf(sn));
                }
                else
                {
                    // resend data by ACK-Bits
                    DatagramPacket packet = writeQueue.get(String.valueOf(sn));
                    if (packet != null)
                    	socket.send(packet);
                }
            }
		}
		else
		{
		    LogManager.ErrorLog(this.getClass(), "VirtualTcpProtocol::handleUdpData, writeQueue == null");
		}
	}
	/**
	 * Handles a reliable packet, whose SN sits at bytes 20..23, relative to the current ACK SN.
	 * Ahead by 1..16 it slides the window, behind by 1..16 it fills a bit, and anything else is
	 * dropped.
	 */
	private void handleReliableUdpData(final DatagramSocket socket, byte[] data, boolean isDisconnectFlag)
    {   
		if (data == null)
		{
			LogManager.ErrorLog(this.getClass(), "handleReliableUdpData , data == null");
			return;
		}

		int reliableSN = Tool.byteArrayToInt(data, 0+HEADER_LENGTH, 4, false);
        int iCurAckSN = ackSection.getAckSN();
        // Distance on the wrapping SN range; the code treats a positive value as newer than the
        // ACK SN and a negative one as older.
        int offsetSN = Tool.calculateCircleOffset(iCurAckSN, reliableSN, 0, SN_MAX_VALUE);
        if (offsetSN > SIZE_BITSET_ACK)
        {
        	// 接受的SN與ACK SN差距超過ACK-BITS buffer size
			LogManager.Debug(VirtualTcpProtocol.class, "Invalid SN:" + reliableSN + " --> ignore");
			return;
        }
        else if (offsetSN > 0)
        {
    		// 最右邊的連續為1的數
    		int maxOffset = 0;
    		byte[] bytes = Tool.shortToByteArray(ackSection.getAckFlag(), true);
    		BitSet bs = Tool.byteArrayToBitSet(bytes, 0, bytes.length);
    		// Counts the run of set bits from the oldest slot (bit 15) downward. Sliding by
    		// offsetSN pushes the top offsetSN bits out, so the packet is accepted only if every
    		// one of them is already received.
    		for (int i = SIZE_BITSET_ACK - 1; i >= 0; i--)
    		{
    			if (!bs.get(i))
    				break;
    			maxOffset++;
    		}
        	if (offsetSN > maxOffset)
        	{
        		LogManager.Debug(VirtualTcpProtocol.class, String.format("offsetSN)(%d) > maxOffset(%d) --> will cause new ackSection failed --> ignore", offsetSN, maxOffset));
    		    return;
        	}
        
	        boolean overflowDisconnectSN = false;//避免sn繞圈後disconnectSN過期一直無法清除的問題 
    		//test if sn will overflow disconnectSN.sn
    		if (disconnectSN.sn == -1)//have not received disconnect SN information
    		{
    			// Only the first disconnect flag is recorded.
    			if (isDisconnectFlag)
    			{
    				LogManager.Debug(VirtualTcpProtocol.class, String.format("host request disconnect, sn:%d", reliableSN));
    				disconnectSN.sn = reliableSN;
    			}
    		}
    		else//have received disconnect SN information
    		{
    			// Once a disconnect SN is known, packets with a later SN are neither queued nor
    			// acknowledged.
    			int calOffsetDisconnectSN = Tool.calculateCircleOffset(disconnectSN.sn, reliableSN, 0, SN_MAX_VALUE);
    			if (calOffsetDisconnectSN > 0)
    				overflowDisconnectSN = true;
    		}
    		
    		if (overflowDisconnectSN == false)
    		{
	        	// ==1. 寫入QUEUE
	    		this.write2Queue(reliableSN, data);
	    		// ==2. 改變SN--ACK-BITS(based on newest ACK SN)
	    		// 計算新的BitSet Flag值
	    		BitSet newFlag = new BitSet(SIZE_BITSET_ACK);
	    		// Shifts the old bits up by offsetSN so each keeps its SN, then sets bit
	    		// offsetSN-1, the previous ACK SN. Example: ACK SN 100 with all bits set and SN
	    		// 102 arriving: bits 0..13 move to 2..15, bit 1 (SN 100) is set, bit 0 (SN 101)
	    		// stays clear.
	    		for (int i = SIZE_BITSET_ACK - 1 - offsetSN; i >= 0; i--)
	    			newFlag.set(i+offsetSN, bs.get(i));
	    		newFlag.set(offsetSN-1, true);
	    		byte[] newBytes = Tool.bitSetToByteArray(newFlag, SIZE_BITSET_ACK);
	    		updateAckSN_Flag(reliableSN, Tool.byteArrayToShort(newBytes, 0, newBytes.length, true));
	    		
				// Disconnect completes when all 16 slots are received, a disconnect SN is known
				// and readData has consumed up to the packet before this one.
				if (ackSection.getAckFlag() == (short)0xFFFF && disconnectSN.sn != -1 && (reliableSN - currentReadSN.sn <= 1))
				{
					synchronized (this)
					{	
						onDisconnectFromHost(dstHost);
						disconnected();
						return;
					}
				}	
    		}
        }
        else// offsetSN <= 0
        {   
        	// Offset 0 (same SN as the ACK SN) and anything older than the window are dropped.
        	if (offsetSN > -1 || offsetSN < -SIZE_BITSET_ACK)
        	{
        		LogManager.ErrorLog(VirtualTcpProtocol.class, "unkonwn range of offsetSN=" + offsetSN);
        		return;
        	}
        	
        	// ==1. 寫入QUEUE
    		this.write2Queue(reliableSN, data);
    		// ==2. 改變ACK-BITS(based on old ACK SN)
    		byte[] bytes = Tool.shortToByteArray(ackSection.getAckFlag(), true);	// 取得目前Flag
    		BitSet bs = Tool.byteArrayToBitSet(bytes, 0, 2);
    		// Bit |offsetSN|-1 stands for this SN: offset -3 with ACK SN 100 sets bit 2, for SN
    		// 97. A duplicate leaves the flag unchanged.
    		if (!bs.get(Math.abs(offsetSN)-1))
    		{
    			bs.set(Math.abs(offsetSN)-1, true);
        		byte[] newBytes = Tool.bitSetToByteArray(bs, SIZE_BITSET_ACK);
    			updateAckFlag(Tool.byteArrayToShort(newBytes, 0, newBytes.length, true));
    		}
    		
    		if (ackSection.getAckFlag() == (short)0xFFFF && disconnectSN.sn != -1)
    		{
    			LogManager.ErrorLog(VirtualTcpProtocol.class, "2 -- reliable sn:" + reliableSN + ",iCurAckSN:" + iCurAckSN + ",disconnectSN.sn=" + disconnectSN.sn);
    			synchronized (this)
				{	
					onDisconnectFromHost(dstHost);
					disconnected();
					return;
				}
    		}
        }
        
        // ==3. 立即發送ACK
        try
	    {
            // Each packet that reaches here restarts the daemon ACK timer, so an ACK section goes
            // out now and then every second; packets that returned earlier leave the timer alone.
            this.sendAckSectionTimer.cancel();
            this.sendAckSectionTimer.purge();
	    }
	    catch (Exception e)
	    {
	    }
        sendAckSectionTimer = null;
        sendAckSectionTimer = new Timer("SendAckSectionTimer", true);
        sendAckSectionTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                	synchronized (ackSection)
					{
                		sendAckSection(socket, ackSection);
                	}
                }
                catch (Exception e)
                {
                }
            }
        }, 0, 1000);
    }
	
	private void requestConnection(final DatagramSocket socket) throws IOException
	{
		// The 8-byte payload holds the client's starting SN and this side's max payload. It is
		// sent without an SN, so it is not queued, and connectToHost repeats it.
		LogManager.FrameworkLog(VirtualTcpProtocol.class, String.format("請求連線 ClientSN:%d", currentWriteSN.sn));
		// ====
		//  1. 發出SYN(SEQ)
		// ====
		// Create Send Data
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.nativeOrder());
		buffer.putInt(currentWriteSN.sn);			// Client SN
		buffer.putInt(MAX_DATA_LENGTH);	// Max UDP packet size
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		this.didWriteData(socket, VT_PROT_CMD_REQUEST_CONN, (byte)0, data, 0, data.length);
	}
	
	private void sendAckSection(final DatagramSocket socket, AckSection ack) throws Exception
	{
		// With peer delay d, sends on every (d+1)-th call: d 3 skips the calls at counts 0, 1 and
		// 2, sends on the fourth, then resets. With d 0 every call sends.
		boolean isCanSendAckSection = true;
		if (delayAckCount != 0)
		{
			if (sendAckCount < delayAckCount)
				isCanSendAckSection= false;
		}
		sendAckCount++;
    	if (isCanSendAckSection)
    	{
		    byte[] data;
		    synchronized(ackSection)
		    {
	        	data = ack.array();
	    	}
		    //Extend Algorithm
	    	//HasAckSection(bit0) Delay(bit4~7)
	    	BitSet bits = new BitSet(8);
	    	// Only bit 0 is set, marking the packet as an ACK section; bits 4..7 stay 0.
	    	bits.set(0, true);
	    	byte flag = Tool.bitSetToByteArray(bits, 8)[0];
	    	
	    	didWriteData(socket, VT_PROT_CMD_UDP_DATA, flag, data, 0, data.length);
	    	sendAckCount = 0;
    	}
	}
	
	private void exceptionDisconnect(DatagramSocket socket) throws IOException
	{
		didWriteData(socket, VT_PROT_CMD_EXCEPTION_DISCONN, (byte)0, null, 0, 0);
	}
	private void exceptionReject(DatagramSocket socket) throws IOException
	{
		didWriteData(socket, VT_PROT_CMD_EXCEPTION_REJECT, (byte)0, null, 0, 0);
	}
	
	private void disconnected()
	{
		// Sets DISCONNECTING, clears queues, stops both timers, then calls onDisconnecting. It
		// ends in DISCONNECTED with onDisconnected only if that callback left the state at
		// DISCONNECTING.
		LogManager.FrameworkLog(VirtualTcpProtocol.class, "disconnected");
		state = ConnectionState.DISCONNECTING;
		if (this.writeQueue != null)
		{
		    this.writeQueue.clear();
		}
		if (this.readQueue != null)
        {
            this.readQueue.clear();
        }
		// 如果timer不為null,則立即關閉
		try
	    {
			this.resendPacketTimer.cancel();
			this.resendPacketTimer.purge();
	    }
	    catch (Exception e)
	    {
	    }
		resendPacketTimer = null;
		
		// 如果timer不為null,則立即關閉
		try
		{
			this.sendAckSectionTimer.cancel();
			this.sendAckSectionTimer.purge();
		}
		catch (Exception e)
		{
		}
		sendAckSectionTimer = null;
		onDisconnecting(dstHost, dstPort);
		if (state == ConnectionState.DISCONNECTING)
		{
		    state = ConnectionState.DISCONNECTED;
		    onDisconnected(dstHost, dstPort);
		}
	}
	private void updateAckSN_Flag(int iSN, short flag)
	{
		// Sets SN and flag together under the ackSection lock, so the ACK timer never sends an SN
		// with a flag meant for another.
		if (ackSection != null)
		{
			// 更新ACK SN值與ACK Flag
			try
			{
			    synchronized (ackSection)
				{
			        ackSection.setAckSN(iSN);
					ackSection.setAckFlag(flag);
				}
			}
			catch (Exception e)
			{					
				e.printStackTrace();
			}
		}
	}
	
	private void updateAckFlag(short flag)
	{
		if (ackSection != null)
		{
			// 更新ACK Flag
			try
			{
				synchronized (ackSection)
				{
					ackSection.setAckFlag(flag);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void write2Queue(int reliableSN, byte[] data)
	{
		// Stores the payload after the 24-byte header and SN; a duplicate keeps the first copy,
		// and packets shorter than 24 bytes are not stored.
		if (readQueue != null)
		{
    		if (!readQueue.containsKey(String.valueOf(reliableSN)))
    		{
                // 將資料放入QUEUE中
                if (data != null && data.length >= HEADER_LENGTH+4)
                {
                	ByteArrayData bufferData = new ByteArrayData();
                    bufferData.setData(data, HEADER_LENGTH+4, data.length-HEADER_LENGTH-4);
                    readQueue.put(String.valueOf(reliableSN), bufferData);
                }
    		}
		}
	}
}
