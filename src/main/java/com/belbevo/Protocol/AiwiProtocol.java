/*
 * Runs the client side of a binary command protocol between this phone app and a host console. It
 * reads packets from an AiwiConnection in a blocking loop, decodes each 14-byte header and its
 * body, and dispatches on the command code. The handlers reply, update shared state or call the
 * on... callbacks, which this abstract class does not define. startWork must be called first, on
 * the thread that will own the loop: it sends the connection request, starts a one-second
 * keep-alive timer and reads until interrupted or until a handler throws, while stop() called from
 * another thread interrupts it and drops the connection. All outgoing traffic passes through
 * sendCommand, which adds the same header, and most public send methods do nothing until
 * SESSION_ESTABLISHED has arrived.
 */
package com.belbevo.Protocol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belbevo.AiwiPacket.AiwiPacketSendKey;
import com.belbevo.AiwiPacket.AiwiPacketSendText;
import com.belbevo.AiwiPacket.AiwiPacketSendTouch;
import com.belbevo.AiwiPacket.LoadModule;
import com.belbevo.AiwiPacket.PacketReplyTextInput;
import com.belbevo.AiwiPacket.SensorData;
import com.belbevo.AiwiPacket.SensorRaw;
import com.belbevo.Connection.AiwiConnection;
import com.belbevo.Framework.FileManager;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.ConfigureUIHandler;
import com.belbevo.Mobile2.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Instance state is touched from three places: the read-loop thread, the keep-alive timer thread
 * and whoever calls the public send methods. The sensor list, the module queue, release and stop
 * all use the monitor of this instance. The static fields are shared by every instance.
 */
public abstract class AiwiProtocol implements AiwiProtocolInterface, AiwiProtocolCallback {
	/**
	 * Major and minor version written as the first two shorts of every MSG_NOTIFY body built by
	 * sendMsgNotify; handleMsgNotify reads the peer's pair from the same positions and passes it
	 * on without checking it.
	 */
	public static final short MSG_CMD_MAJOR_VERSION = 1;
	public static final short MSG_CMD_MINOR_VERSION = 0;
	/**
	 * Decoded form of the 14-byte packet header: protocol id (1 byte), session id (4), timestamp
	 * (4), command (1) and body length (4). startWork reuses one instance for every packet, so its
	 * fields are overwritten on the next read and a handler must not keep it past its own call.
	 */
	class AiwiProtocolHeader {
		public byte protoId = PROTOCOL_ID;
		public int sessionId = 0;
		public int timestamp = 0;
		public byte command = 0;
		public int dataLength = 0;
	}
	
	/**
	 * Command codes carried in byte 9 of the header. The dispatch in startWork only logs a warning
	 * for many of them, including the ones this side sends itself, and commandToString maps them
	 * to names for logging.
	 */
	public static final int AIWI_PROT_CMD_KEEP_ALIVE_ACK = 0x01;
	public static final int AIWI_PROT_CMD_REQUEST_CONNECTION = 0x02;
	public static final int AIWI_PROT_CMD_RESPONSE_CONNECTION = 0x03;
	public static final int AIWI_PROT_CMD_CONFIRM_CONNECTION = 0x04;
	public static final int AIWI_PROT_CMD_QUERY_PHONE_INFO = 0x05;
	public static final int AIWI_PROT_CMD_END_QUERY_PHONE_INFO = 0x06;
	public static final int AIWI_PROT_CMD_REPLY_PHONE_INFO = 0x07;
	public static final int AIWI_PROT_CMD_QUERY_AIWI_CONSOLE_INFO = 0x08;
	public static final int AIWI_PROT_CMD_END_QUERY_AIWI_CONSOLE_INFO = 0x09;
	public static final int AIWI_PROT_CMD_REPLY_AIWI_CONSOLE_INFO = 0x0A;
	public static final int AIWI_PROT_CMD_SESSION_ESTABLISHED = 0x0B;
	public static final int AIWI_PROT_CMD_SET_SENSOR = 0x0C;
	public static final int AIWI_PROT_CMD_SET_VIBRATION = 0x0D;
	public static final int AIWI_PROT_CMD_PLAY_SOUND = 0x0E;
	public static final int AIWI_PROT_CMD_VIBRATION_WITH_SOUND = 0x0F;
	public static final int AIWI_PROT_CMD_SET_TOUCH = 0x10;
	public static final int AIWI_PROT_CMD_LOAD_MODULE = 0x11;
	public static final int AIWI_PROT_CMD_SEND_MODULE_FILE = 0x12;
	public static final int AIWI_PROT_CMD_AIWI_CONSOLE_QUIT_GAME = 0x13;
	public static final int AIWI_PROT_CMD_AIWI_CONSOLE_CLOSE = 0x14;
	public static final int AIWI_PROT_CMD_REQUEST_MODULE_FILE = 0x15;
	public static final int AIWI_PROT_CMD_LOAD_MODULE_RESULT = 0x16;
	public static final int AIWI_PROT_CMD_SEND_KEY = 0x17;
	public static final int AIWI_PROT_CMD_SEND_TOUCH = 0x18;
	public static final int AIWI_PROT_CMD_SEND_SENSOR = 0x19;
	public static final int AIWI_PROT_CMD_PHONE_STATUS_CHANGE = 0x1A;
	public static final int AIWI_PROT_CMD_PHONE_QUIT_GAME = 0x1B;
	public static final int AIWI_PROT_CMD_PHONE_CLOSE = 0x1C;
	public static final int AIWI_PROT_CMD_RECOVER_SESSION_REQUEST = 0x1D;
	public static final int AIWI_PROT_CMD_RESPONSE_SESSION_RECOVERY = 0x1E;
	public static final int AIWI_PROT_CMD_SEND_TEXT = 0x1F;
	public static final int AIWI_PROT_CMD_SET_VIEW = 0x20;
	public static final int AIWI_PROT_CMD_SET_VIEW_RESULT = 0x21;
	public static final int AIWI_PROT_CMD_LAYOUT_CHANGED = 0x22;
	public static final int AIWI_PROT_CMD_QUERY_CURRENT_LAYOUT = 0x23;
	public static final int AIWI_PROT_CMD_SEND_CURRENT_LAYOUT = 0x24;
	public static final int AIWI_PROT_CMD_POP_TEXT_INPUT = 0x25;
	public static final int AIWI_PROT_CMD_REPLY_TEXT_INPUT = 0x26;
	public static final int AIWI_PROT_CMD_CLOSE_TEXT_INPUT = 0x27;
	/**
	 * Codes 0x28 to 0x2C are not defined here; a packet carrying one of them falls to the dispatch
	 * default and is only logged.
	 */
	public static final int AIWI_PROT_CMD_MSG_NOTIFY = 0x2D;
	public static final int AIWI_PROT_CMD_SET_SENSOR_RAW = 0x2E;
	public static final int AIWI_PROT_CMD_SEND_SENSOR_RAW = 0x2F;
	/**
	 * Sent as PROTO_VER in the connection request, passed as is with no parsing on this side.
	 */
	public static final String PROTOCAL_VERSION = "1.0+3.0+4.0+5.0";
	/**
	 * Sent as MP_CODE in the connection request.
	 */
	public static final String MOBILE_PROMOTE_CODE = "0";	// 推廣代碼
	
	/**
	 * First byte of every packet. When a received header starts with a different byte it is logged
	 * as invalid and its body is not read.
	 */
	private static final byte PROTOCOL_ID = (byte) 0x83;
	/**
	 * 1 + 4 + 4 + 1 + 4 bytes: protocol id, session id, timestamp, command and body length, in the
	 * order sendCommand writes them and startWork parses them.
	 */
	private static final int HEADER_LENGTH = 14;
	
	/**
	 * Set by startWork and cleared by stop; while it is null, sendCommand returns without sending
	 * anything.
	 */
	protected AiwiConnection aiwiConnection = null;
	/**
	 * Counts seconds since anything was last read or since a keep-alive ack arrived. keepAliveAck
	 * adds one per timer tick, except during a module file download, and the read loop and
	 * handleKeepAliveAck reset it to zero.
	 */
	protected int timeoutCounter;
	/**
	 * Sequence number sent in each keep-alive; it advances only when the host echoes the current
	 * value back.
	 */
	private int keepAliveSN;
	/**
	 * Filled from the package's versionName by initWork and sent as CLIENT_VER.
	 */
	public static String CLIENT_VERSION = "";
	/**
	 * Device id read by initWork, stored as an empty string when the platform returns null; sent
	 * as ID.
	 */
	public static String MOBILE_ID = "";
	/**
	 * Sent as PIN in the connection request and masked as *** in the debug log.
	 */
	public static String PINCODE = "";
	/**
	 * Session id written into every outgoing header. It is set from the header of a successful
	 * RESPONSE_CONNECTION and reset to 0 by startWork and by an invalid-session recovery reply.
	 * Most public send methods refuse to send while it is 0.
	 */
	public static int SESSION_ID = 0;
	/**
	 * Added to the phone info reply as 360GameID, and only when it is non-null and non-empty.
	 */
	public static String GAME_ID_FOR_360 = "";	// 如果沒有360,傳空字串
	/**
	 * When true, ;NoQR is appended to the connection request string after the key=value pairs.
	 */
	public static boolean BROADCAST_CONNECT = false;		// 廣播連接
	/**
	 * Sensitivity from the last SET_TOUCH packet, stored here and also passed to onSetupTouch.
	 */
	public static int TOUCH_SENSITIVITY = 0;
	/**
	 * Set by SET_TOUCH, true only for type 1; sendTouch drops every touch packet while it is
	 * false.
	 */
	public static boolean ENABLE_TOUCH = false;
	/**
	 * Gates the multi-line dump each handler builds; when false those strings are not even
	 * formatted.
	 */
	public static boolean SHOW_PACKET_DETAIL = true;						// 顯示封包資訊
	/**
	 * Gates the one-line command-name log in the read loop, which skips keep-alive acks either
	 * way.
	 */
	public static boolean SHOW_PACKET_COMMAND = true;						// 顯示封包資訊
	/**
	 * Thresholds compared with timeoutCounter in keepAliveAck. At one tick per second, the
	 * defaults report weak-network levels 1, 2, 3 and 4 after 5, 8, 11 and 15 seconds without
	 * input. Each test is an equality, so each level fires once as the counter climbs past it.
	 */
	public static int TIMEOUT_SECOND = 15;
	public static int WEAK_NETWORK_LEVEL_1 = 5;
	public static int WEAK_NETWORK_LEVEL_2 = 8;
	public static int WEAK_NETWORK_LEVEL_3 = 11;
	/**
	 * Daemon timer created by startWork that calls keepAliveAck every 1000 ms. startWork cancels
	 * any earlier timer before creating a new one, and stop cancels it.
	 */
	private Timer keepAliveTimer = null;
	/**
	 * True from just before to just after the body read of a SEND_MODULE_FILE packet, so a long
	 * download does not push timeoutCounter toward the weak-network thresholds.
	 */
	private boolean b_RecvModuleFile = false;						//是否正在接收檔案
	/**
	 * Set by the last SET_SENSOR (false) or SET_SENSOR_RAW (true); selects both the atom encoding
	 * and the command used by didSendSensor.
	 */
	private boolean _bRawSensor = false;
	/**
	 * Base for getTimestamp, reset by initWork each time startWork runs.
	 */
	private long socketConnectStartTimestamp;						// 連線開始時間
	/**
	 * Modules announced by LOAD_MODULE whose files were not on disk, each waiting for its
	 * SEND_MODULE_FILE and matched by module id and version. Cleared by initWork and on a header
	 * read failure, and set to null by release.
	 */
	private ArrayList<LoadModule> loadModuleQuene = new ArrayList<LoadModule>();
	/**
	 * Replaced after each successful ConfigureUI.xml parse, with the old one released first;
	 * handleSetView passes onSetupView a new ConfigureUI built from it.
	 */
	private ConfigureUI currentConfigureUI;		// 手機留存目前顯示的介面
	/**
	 * Set by SESSION_ESTABLISHED and never cleared in this class; gates the public send methods
	 * and loadModuleResult.
	 */
	private boolean isSessionEstablished = false;					// Session建立完成
	/**
	 * Toggled by setVibration; while it is false, vibration requests from the host are ignored.
	 */
	private boolean isEnableVibration = true;
	
	/*Sensor*/
	private int sensorMergeCount;
	/**
	 * Samples collected by sendSensor and flushed by didSendSensor once sensorMergeCount of them
	 * are pending; guarded by the lock on this, together with sensorMergeCount and sensorType.
	 */
	private ArrayList<SensorData> sensorDatas = new ArrayList<SensorData>();
	/**
	 * Number given to the next sample; sendSensor wraps it back to 0 after 123456789. Only the
	 * first sample's number of each batch goes on the wire.
	 */
	private int sensorSN = 0;
	/**
	 * Bits 0, 1 and 2 select accelerometer, gyroscope and magnetic field data in every sensor
	 * atom; only the first 8 bits are compared or sent.
	 */
	private BitSet sensorType = new BitSet(8);
	
	/*Thread*/
	private Thread workThread = null;
	
	/**
	 * Checks only the first byte against PROTOCOL_ID; data must hold at least one byte.
	 */
	public static boolean isValidPacketData(byte[] data) {
		return (data != null && data[0] == PROTOCOL_ID);
	}
	
	/**
	 * Drops the module queue and sensor state under the lock on this. Afterwards sensorType and
	 * sensorDatas are null, so handleSetSensor, sendSensor and didSendSensor must not run on this
	 * instance again, and the read loop has to be stopped first.
	 */
	public void release() {
		synchronized(this) {
			LogManager.Debug(AiwiProtocol.class, "165 synchronizing");
			if (loadModuleQuene != null) {
				loadModuleQuene.clear();
				loadModuleQuene = null;
			}
			
			if (sensorDatas != null) {
				sensorDatas.clear();
				sensorDatas = null;
			}
			sensorType = null;
		}
	}
	
	// Protocol Method
	private void sendCommand(Context c, int command, byte[] data, int offset, int length) throws Exception {	
		// Puts the 14-byte header in front of a body and writes the result. The packet is dropped
		// without error when there is no connection or it is not connected, and an exception from
		// write reaches the caller unchanged. Example: a 4-byte keep-alive body becomes an 18-byte
		// packet.
		if(aiwiConnection == null)
			return;
		
		// Keep-alive, touch and sensor packets go out with isReliable false. Every other command,
		// including SEND_SENSOR_RAW, is sent reliable; what the flag changes is up to
		// AiwiConnection.write.
		boolean isReliable = true;
		if (command == AIWI_PROT_CMD_KEEP_ALIVE_ACK ||
				command == AIWI_PROT_CMD_SEND_TOUCH ||
				command == AIWI_PROT_CMD_SEND_SENSOR
				)
		{
			isReliable = false;
		}
		
		if (aiwiConnection.isConnected()) {
			// A positive length needs a buffer at least that long. A zero length sends a
			// header-only packet and ignores data, which is how END_QUERY_AIWI_CONSOLE_INFO,
			// RECOVER_SESSION_REQUEST and PHONE_CLOSE are sent.
			if (length > 0) {
				if (data == null) {
					LogManager.ErrorLog(AiwiProtocol.class, "sendCommand failed, data length better then zero, but data buffer equals null.");
					return;
				}
				else if (data.length < length) {
					LogManager.ErrorLog(AiwiProtocol.class, String.format("sendCommand failed, data length %d is less than assign length %d.", data.length, length));
					return;
				}
			}

			// create header ByteBuffer
			ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + length);
			// Multi-byte header fields use the device's native byte order, as do all the bodies
			// this class builds with ByteBuffer.
			buffer.order(ByteOrder.nativeOrder());
			buffer.put(PROTOCOL_ID);
			buffer.putInt(SESSION_ID);
			// Milliseconds since initWork, as computed by getTimestamp.
			buffer.putInt(getTimestamp());
			buffer.put((byte)command);
			buffer.putInt(length);
			if (length > 0)
				buffer.put(data, offset, length);
			// flip followed by clear leaves the position at 0, and array() returns the whole
			// backing array anyway, so sendData always has HEADER_LENGTH + length bytes.
			buffer.flip();
			buffer.clear();
			byte[] sendData = buffer.array();
			
			// The exception is caught and rethrown as is, so the caller sees the original failure
			// from write; the other send helpers repeat this pattern.
			Exception exp = null;
			try {
				aiwiConnection.write(sendData, 0, sendData.length, isReliable);	
			}
			catch (Exception ex) {
				exp = ex;
			}
			if (exp != null)
				throw exp;
		}
	}
	
	/**
	 * Resets per-connection state before the handshake. Device id and client version are read only
	 * when a Context is given; the timestamp base and the module queue are always reset.
	 */
	private void initWork(Context c) {		
		if (c != null) {
			TelephonyManager telephonyManager=(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can return null. It is stored as an empty string so the ID entry is not
			// formatted as the text null.
			MOBILE_ID = telephonyManager.getDeviceId(); //取得全球唯一識別碼
			if (MOBILE_ID == null)
				MOBILE_ID = "";
			
			// 取得版本號碼
			try {
				// On NameNotFoundException, CLIENT_VERSION keeps its previous value, which is
				// empty on first use.
				CLIENT_VERSION = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// 取得開始連線時間
		this.socketConnectStartTimestamp = System.currentTimeMillis();
    
		// 清空模組隊列
		this.loadModuleQuene.clear();
	}
	
	/**
	 * Maps an accelerometer reading in [-2.37, 2.37] onto 0..255 in equal steps and clamps values
	 * outside that range to 0 or 255. step = 474 / 255, about 1.859, so 0.0 gives 237 / 1.859,
	 * about 127.5, truncated to 127, and 2.37 gives 255.
	 */
	private int convertAccelerometerToRelativeIndex(double value) {
		float maxValue = 2.37f;
		int ret = 0;
		
		if (value > maxValue) {
			ret = ((1 << 8) - 1);
		}
		else if (value < -maxValue) {
			ret = 0x0000;
		}
		else {
			float multiple = 100.0f;
			float step = (maxValue * 2 * multiple) / (float)((1 << 8) - 1);
			ret = (int)((maxValue + value) * multiple / step);
		}
		
		return ret;
	}
	
	/**
	 * Same scheme over [-40, 40] onto 0..65535: step = 8000 / 65535, about 0.122, so 0.0 lands
	 * near 32767 and 40.0 at 65535. The caller keeps the low 16 bits as a short.
	 */
	private int convertGyroscopeToRelativeIndex(double value) {
		float maxValue = 40.0f;
		int ret = 0;
		
		if (value > maxValue) {
			ret = ((1 << 16) - 1);
		}
		else if (value < -maxValue) {
			ret = 0x0000;
		}
		else {
			float multiple = 100.0f;
			float step = (maxValue * 2 * multiple) / (float)((1 << 16) - 1);
			ret = (int)((maxValue + value) * multiple / step);
		}
		
		return ret;
	}
	
	/**
	 * Same mapping over [-2000, 2000] onto 0..65535: step = 400000 / 65535, about 6.1, so 0.0
	 * lands near 32767 and each unit of input moves the result by about 16.
	 */
	private int convertMagneticFieldToRelativeIndex(double value) {
		float maxValue = 2000.0f;
		int ret = 0;
		
		if (value > maxValue) {
			ret = ((1 << 16) - 1);
		}
		else if (value < -maxValue) {
			ret = 0x0000;
		}
		else {
			float multiple = 100.0f;
			float step = (maxValue * 2 * multiple) / (float)((1 << 16) - 1);
			ret = (int)((maxValue + value) * multiple / step);
		}
		
		return ret;
	}
	
	/**
	 * Encodes every pending sample into one SEND_SENSOR or SEND_SENSOR_RAW packet and empties
	 * sensorDatas. Both callers hold the lock on this while calling it. Nothing is sent when no
	 * type bit is set or the list is empty.
	 */
	private void didSendSensor(Context c) throws Exception {
		// 封包格式 :
		// 欄位			佔用bytes		說明
		// sensor atom count	1bytes			送出的atom數量
		// start sn			4bytes			從那個sequence number開始
		// sensor type			1bytes			每一個bit代表一種裝置
		// sensor atoms					依sensor type組合
		int oneAtomSize = 0;
		// Encoded atoms use 1 byte per accelerometer axis and 2 bytes per gyroscope or magnetic
		// axis, giving 3, 6 and 6 bytes. Raw atoms use a 4-byte float per axis, 12 bytes per
		// sensor. Example: accelerometer plus gyroscope, four samples, encoded: 6 + 9 * 4 = 42
		// body bytes.
		if (_bRawSensor == false) {
			if (sensorType.get(0)) {
				oneAtomSize += 3;
			}
			if (sensorType.get(1)) {
				oneAtomSize += 6;
			}
			if (sensorType.get(2)) {
				oneAtomSize += 6;
			}
		}
		else {
			if (sensorType.get(0)) {
				oneAtomSize += 12;
			}
			if (sensorType.get(1)) {
				oneAtomSize += 12;
			}
			if (sensorType.get(2)) {
				oneAtomSize += 12;
			}
		}
		
		if (oneAtomSize > 0) {
			int cnt = sensorDatas.size();
			if (cnt > 0) {
				Exception exp = null;	
				try {
					// 取得第一個感應器資料
					SensorData tmpSensorData = sensorDatas.get(0);
					
					// The 6 is 1 byte count + 4 bytes start sn + 1 byte type bits, following the
					// layout above.
					ByteBuffer buffer = ByteBuffer.allocate(6 + oneAtomSize * cnt);
					buffer.order(ByteOrder.nativeOrder());
					buffer.put((byte)cnt);
					// Only the first sample's sn is sent. sendSensor numbered the rest of the
					// batch consecutively after it, except across its wrap to 0.
					buffer.putInt(tmpSensorData.getSN());
					// The type byte is the first 8 bits of sensorType as converted by Tool.
					byte[] bytes = Tool.bitSetToByteArray(sensorType, 8);
					buffer.put(bytes[0]);
					
					for(int i = 0; i <sensorDatas.size(); i++) {
						tmpSensorData = sensorDatas.get(i);

						// Atoms are written in a fixed order, accelerometer, gyroscope, magnetic
						// field, each as x y z, matching the sizes summed above; readings of
						// unselected sensors are skipped.
						if (_bRawSensor == false) {
							if (sensorType.get(0)) {
								buffer.put((byte)convertAccelerometerToRelativeIndex((tmpSensorData.getSensorAcc()).x));
								buffer.put((byte)convertAccelerometerToRelativeIndex((tmpSensorData.getSensorAcc()).y));
								buffer.put((byte)convertAccelerometerToRelativeIndex((tmpSensorData.getSensorAcc()).z));
							}
							if (sensorType.get(1)) {
								buffer.putShort((short)convertGyroscopeToRelativeIndex((tmpSensorData.getSensorGyro()).x));
								buffer.putShort((short)convertGyroscopeToRelativeIndex((tmpSensorData.getSensorGyro()).y));
								buffer.putShort((short)convertGyroscopeToRelativeIndex((tmpSensorData.getSensorGyro()).z));
							}
							if (sensorType.get(2)) {
								buffer.putShort((short)convertMagneticFieldToRelativeIndex((tmpSensorData.getSensorMr()).x));
								buffer.putShort((short)convertMagneticFieldToRelativeIndex((tmpSensorData.getSensorMr()).y));
								buffer.putShort((short)convertMagneticFieldToRelativeIndex((tmpSensorData.getSensorMr()).z));
							}
						}
						else {
							if (sensorType.get(0)) {
								buffer.putFloat((tmpSensorData.getSensorAcc()).x);
								buffer.putFloat((tmpSensorData.getSensorAcc()).y);
								buffer.putFloat((tmpSensorData.getSensorAcc()).z);
							}
							if (sensorType.get(1)) {
								buffer.putFloat((tmpSensorData.getSensorGyro()).x);
								buffer.putFloat((tmpSensorData.getSensorGyro()).y);
								buffer.putFloat((tmpSensorData.getSensorGyro()).z);
							}
							if (sensorType.get(2)) {
								buffer.putFloat((tmpSensorData.getSensorMr()).x);
								buffer.putFloat((tmpSensorData.getSensorMr()).y);
								buffer.putFloat((tmpSensorData.getSensorMr()).z);
							}
						}							                
						// Each sample is released once it has been written; the list still holds
						// it until the loop below empties it.
						tmpSensorData.release();
					}
					
					buffer.flip();
					buffer.clear();
					byte[] sensorData = buffer.array();
					
					// The list is emptied before sendCommand runs, so if sending throws, the batch
					// is lost rather than resent with the next one.
					while (sensorDatas.size() > 0) {
						sensorDatas.remove(0);
					}
				
					if (_bRawSensor == false)
						sendCommand(c, AIWI_PROT_CMD_SEND_SENSOR, sensorData, 0, sensorData.length);
					else
						sendCommand(c, AIWI_PROT_CMD_SEND_SENSOR_RAW, sensorData, 0, sensorData.length);
				}
				catch(Exception ex) {
					exp = ex;
				}
				if (exp != null)
					throw exp;
			}
		}
	}
	
	/* Events */
	private void executePlaySound(Context context, String filepath) {
		// Plays the file through a new MediaPlayer that releases itself on completion. On any
		// setup failure the player is released at once and the error is only logged. prepare() is
		// synchronous, so the calling thread, here the read loop, waits until the file is ready.
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			player.setDataSource(filepath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			LogManager.ErrorLog(getClass(), "executePlaySound, " + filepath + ": " + e.getMessage());
			player.release();
		}
	}
	
	private void executeVibration(Context context, long milliseconds) {
		// A zero or negative duration, or vibration turned off by setVibration, produces no
		// vibration.
		if (milliseconds > 0 && isEnableVibration) {
			// get a reference of the vibrator
			Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		}
	}
	
	/**
	 * Expects a 4-byte sequence number. When it matches keepAliveSN, the next keep-alive uses the
	 * following number, wrapping to 0 once it would pass 10000000. A mismatched ack still resets
	 * timeoutCounter and reports level 0.
	 */
	private void handleKeepAliveAck(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) throws Exception {
		if (data == null || data.length < 4) {
			LogManager.ErrorLog(getClass(), "handleKeepAliveAck, data == null");
			return;
		}
		int tSN = Tool.byteArrayToInt(data, 0, 4, false);
				
		if (tSN == keepAliveSN) {
			keepAliveSN = ( (tSN + 1) > 10000000) ? 0 : (tSN + 1);
		}
		timeoutCounter = 0;
		onWeakNetworkNotification(0);
	}
	
	/**
	 * Handles the host's answer to requestConnection. Byte 0 is the return code, and on 0 the rest
	 * is key=value pairs separated by ;, parsed only for the log. Code 0 adopts the header's
	 * session id and confirms, codes 1 to 5 map to string resources, and any other code is
	 * reported with an empty message. onDidConnectToHost is called in every case.
	 */
	private void handleResponseConnection(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) throws Exception {
		if (data == null) {
			LogManager.ErrorLog(getClass(), "handleResponseConnection, data == null");
			return;
		}
		int returnCode = data[0];
		HashMap<String, String> dictionary = new HashMap<String, String>();
		if (returnCode == 0) {
			// 取得連線的相關資訊
			String content = new String(data, 1, data.length - 1);
			// The text is decoded with the platform default charset. A pair without = or with an
			// empty value splits into one part and is skipped; a value that contains = keeps only
			// the text before its second =.
			String[] keyValues = content.split(";");
			for(int i = 0; i < keyValues.length; i++) {
				String[] keyValue = keyValues[i].split("=");
				if (keyValue.length > 1) {
					dictionary.put(keyValue[0], keyValue[1]);
				}
			}
		}
		
		if (SHOW_PACKET_DETAIL) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("[%s]\n", commandToString(header.command)));
			sb.append("{\n");
			sb.append(String.format("session id=%d\n", header.sessionId));
			sb.append(String.format("time stamp=%d\n", header.timestamp));
			sb.append(String.format("data length=%d\n", header.dataLength));
			sb.append(String.format("return code=%d\n", returnCode));
			for (String key : dictionary.keySet()) {
				String value = dictionary.get(key);
				sb.append(String.format("%s=%s\n", key, value));
			}
			sb.append("}\n");
			
			// show log
			LogManager.FrameworkLog(AiwiProtocol.class, sb.toString());
		}
		dictionary.clear();
		
		String errorString = "";
		switch(returnCode) {
			// On success the session id must be stored before confirmConnection, because
			// sendCommand writes SESSION_ID into the confirmation's header.
			case 0 :
				// connect success
				// 設定SessionID
				SESSION_ID = header.sessionId;
				// send confirmation
				this.confirmConnection(c, 0);
				break;
				
			case 1 :
				// connect failed
				errorString = c.getString(R.string.aiwiprotocol_connect_error_1);
				break;
				
			case 2 :
				// connect failed
				errorString = c.getString(R.string.aiwiprotocol_connect_error_2);
				break;
				
			case 3 :
				// connect failed
				errorString = c.getString(R.string.aiwiprotocol_connect_error_3);
				break;
				
			case 4 :
				// connect failed
				errorString = c.getString(R.string.aiwiprotocol_connect_error_4);
				break;
				
			case 5 :
				// connect failed
				errorString = c.getString(R.string.aiwiprotocol_connect_error_5);
				break;
		}
		// 註冊連線結果
		onDidConnectToHost(returnCode, errorString);
	}
	
	/**
	 * Answers QUERY_PHONE_INFO; byte 0 of the body selects what replyPhoneInfo sends.
	 */
	private void handleQueryPhoneInfo(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {
		if (data == null) {
			LogManager.ErrorLog(getClass(), "handleQueryPhoneInfo, data == null");
			return;
		}
		int type = data[0];	
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString = String.format("query type=%d\n", type);

			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString + "}\n");
		}
		this.replyPhoneInfo(c, type);
	}
	
	/**
	 * Answers END_QUERY_PHONE_INFO by moving the handshake on: the phone asks the host for its own
	 * info with query type 1.
	 */
	private void handleEndQueryPhoneInfo(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + "}\n");
		}
		
		// 請求Aiwi Console資料
		this.queryAiwiConsoleInfo(c, 1);
	}
	
	/**
	 * Parses the host's key=value;... reply only for the log, then sends
	 * END_QUERY_AIWI_CONSOLE_INFO. A missing body is accepted and still gets that answer.
	 */
	private void handleReplyAiwiConsoleInfo(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {
		HashMap<String, String> dictionary = new HashMap<String, String>();
		if (data != null) {
			// There is no return-code byte here, so parsing starts at byte 0, with the platform
			// default charset.
			String content = new String(data);
			String[] keyValues = content.split(";");
			for(int i = 0; i < keyValues.length; i++) {
				String[] keyValue = keyValues[i].split("=");
				if (keyValue.length > 1) {
					dictionary.put(keyValue[0], keyValue[1]);
				}
			}
		}
		
		if (SHOW_PACKET_DETAIL) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("[%s]\n", commandToString(header.command)));
			sb.append("{\n");
			sb.append(String.format("session id=%d\n", header.sessionId));
			sb.append(String.format("time stamp=%d\n", header.timestamp));
			sb.append(String.format("data length=%d\n", header.dataLength));
			for (String key : dictionary.keySet()) {
				String value = dictionary.get(key);
				sb.append(String.format("%s=%s\n", key, value));
			}
			sb.append("}\n");
			
			// show log
			LogManager.FrameworkLog(AiwiProtocol.class, sb.toString());
		}	
		dictionary.clear();
		
		endQueryAiwiConsoleInfo(c);
	}
	
	/**
	 * Builds the phone description and sends it as REPLY_PHONE_INFO. Type 0 sends a single zero
	 * byte and type 1 the description; any other type is logged and nothing is sent, so the host
	 * gets no reply.
	 */
	private void replyPhoneInfo(Context c, int type) throws Exception {
		if (c == null) {
			LogManager.ErrorLog(getClass(), "replyPhoneInfo, c == null");
			return;
		}
		byte[] content = new byte[1];
		String sensor = "";
		
		// Get sensor list
		SensorManager sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		// One name is appended per sensor object, so a device listing two gyroscopes yields GYRO
		// twice, and other sensor types are left out. Example: ACC,MR,GYRO in the order the
		// platform lists them.
		for(int i = 0; i < sensorList.size(); i++) {
			Sensor sensorObject = sensorList.get(i);
			// get sensor type
			switch(sensorObject.getType()) {
				case Sensor.TYPE_GYROSCOPE : 
					if (sensor.length() > 0)
						sensor += ",GYRO";
					else
						sensor += "GYRO";
					break;
				case Sensor.TYPE_MAGNETIC_FIELD : 
					if (sensor.length() > 0)
						sensor += ",MR";
					else
						sensor += "MR";
					break;
				case Sensor.TYPE_ACCELEROMETER : 
					if (sensor.length() > 0)
						sensor += ",ACC";
					else
						sensor += "ACC";
					break;
			}
		}
		
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		HashMap<String, String> dictionary = new HashMap<String, String>();
		// Example entry: SCREEN_RESOLUTION=1080x1920. The pairs are joined in HashMap iteration
		// order, so the order of keys in the string is not fixed.
		dictionary.put("SCREEN_RESOLUTION", String.format("%dx%d", metrics.widthPixels, metrics.heightPixels));
		dictionary.put("CONFIGURE_FILE_VERSION", String.format("%s", "1.0"));
		dictionary.put("SENSOR_LIST", sensor);
		// 設定360GameID
		if (GAME_ID_FOR_360 != null && GAME_ID_FOR_360.length() > 0)
			dictionary.put("360GameID", GAME_ID_FOR_360);
		// merge array to one line
		String infoString = "";
		for (String key : dictionary.keySet()) {
			String value = dictionary.get(key);
			if (infoString.length() > 0)
				infoString += ";";
			infoString += String.format("%s=%s", key, value);
		}
		LogManager.Debug(AiwiProtocol.class, "infoString:" + infoString);
		
		switch(type) {
			case 0 : 
				// reply null
				break;
						 
			case 1 : 
				content = infoString.getBytes();
				break;
				
			default :
				LogManager.ErrorLog(AiwiProtocol.class, String.format("Not implement query phone info type:%d", type));
				return;
		}
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_REPLY_PHONE_INFO, content, 0, content.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Marks the session usable, which unlocks the public send methods and loadModuleResult, and
	 * reports success through onDidConnectToHost(0, ""). The body is ignored.
	 */
	private void handleSessionEstablished(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) {		
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + "}\n");
		}	
		
		isSessionEstablished = true;
		this.onDidConnectToHost(0, "");
		
	}
	
	/**
	 * Body: frequency (2 bytes), sensor type bits (1), merge count (1). Pending samples are
	 * flushed at once when the merge count or any of the 8 type bits changes, so samples collected
	 * under the old settings are never packed with the new atom layout.
	 */
	private void handleSetSensor(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data, boolean bRawSensor) throws Exception {	
		if (data == null || data.length < 4) {
			LogManager.ErrorLog(getClass(), "handleSetSensor, data == null");
			return;
		}
		
		short frequency = Tool.byteArrayToShort(data, 0, 2, false);
		int type = data[2];
		int mergeCount = data[3];
		
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("frequency=%d\n", frequency);
			String dataString2 = String.format("type=%d\n", type);
			String dataString3= String.format("merge count=%d\n", mergeCount);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + dataString3 + "}\n");
		}		
		// The callback runs before sensorType and sensorMergeCount are updated below.
		this.onSetupSensor(frequency, (byte)type, mergeCount);
				
		// 判斷sensor是否改變
		BitSet st = Tool.byteArrayToBitSet(data, 2, 1);
		boolean isSendSensorImmediate = false;
		if (this.sensorMergeCount == mergeCount) {
			for (int i = 0; i < 8; i++) {
				if (st.get(i) != sensorType.get(i)) {
					isSendSensorImmediate = true;
					break;
				}
			}
		}
		else {
			isSendSensorImmediate = true;
		}
		
		// didSendSensor still sees the old sensorType and the old _bRawSensor here, so the flushed
		// batch is encoded the way its samples were collected. The lock keeps sendSensor from
		// adding a sample between the flush and the update.
		synchronized (this) {
			// 送出現有的sensor資料
			if (isSendSensorImmediate)
				this.didSendSensor(c);
		
			for (int i = 0; i < 8; i++) {
				this.sensorType.set(i, st.get(i));
			}
			this.sensorMergeCount = mergeCount;
		} // END SYNCHRONIZED
		
		// Takes effect for the next flush, whether that is triggered by sendSensor or by a later
		// SET_SENSOR.
		_bRawSensor = bRawSensor;
	}
	
	/**
	 * Reads a 2-byte duration in milliseconds at offset; the length argument is not used. The
	 * value is signed, so the longest vibration is 32767 ms and a negative value produces none.
	 */
	private void handleSetVibration(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data,
			int offset,
			int length) {
		if (data == null || offset < 0 || data.length < offset + 2) {
			LogManager.ErrorLog(getClass(), "handleSetVibration, data == null");
			return;
		}

		short time = Tool.byteArrayToShort(data, offset, 2, false);
		
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("time=%d\n", time);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + "}\n");
		}	
		this.executeVibration(c, time);
	}
	
	/**
	 * Body: a 2-byte vibration time, then the PLAY_SOUND layout (module id, version, lang, file
	 * name) from byte 2. Each half checks its own bounds, so a body too short for the sound part
	 * still vibrates.
	 */
	private void handleVibrationWithSound(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {
		if (data == null) {
			LogManager.ErrorLog(getClass(), "handleVibrationWithSound, data == null");
			return;
		}
		this.handleSetVibration(c, connection, header, data, 0, 2);
		this.handlePlaySound(c, connection, header, data, 2, data.length - 2);
	}
	
	/**
	 * Needs at least 9 bytes from offset: module id (4), version (4), lang (1), then the file name
	 * decoded with the default charset. Example: module 12, version 3, lang 1 and name hit.mp3
	 * resolve to <files>/12_1_3/hit.mp3.
	 */
	private void handlePlaySound(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data,
			int offset,
			int length
	) {
		if (data == null || offset < 0 || length < 9 || offset + length > data.length) {
			LogManager.ErrorLog(getClass(), "handlePlaySound, data == null");
			return;
		}
		
		// 取得moduleID
		int moduleID = Tool.byteArrayToInt(data, offset, 4, false);
		
		// 取得版本號
		int version = Tool.byteArrayToInt(data, offset + 4, 4, false);
		
		// 取得語系
		byte lang = data[offset + 8];
		
		// 取得檔案名稱
		String resourceFile = new String(data, offset + 9, length - 9);
		
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("module id=%d\n", moduleID);
			String dataString2 = String.format("version=%s\n", version);
			String dataString3 = String.format("lang=%d\n", lang);
			String dataString4 = String.format("resource file name=%s\n", resourceFile);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + dataString3 + dataString4 +"}\n");
		}	
		
		// Create resource folder path
		String folderPath = String.format("%s/%d_%d_%d", c.getFilesDir().getAbsolutePath(), moduleID, lang, version);
		// Folders are named module_lang_version, the same order used when probing in
		// handleLoadModule and when unpacking in handleSendModuleFile, while the packet order is
		// module, version, lang.
		String filePath = String.format("%s/%s", folderPath, resourceFile);
		this.executePlaySound(c, filePath);
	}
	
	/**
	 * Body: a type byte, where 1 enables touch and any other value disables it, and a 2-byte
	 * sensitivity. Both are stored in static fields, so they affect every instance.
	 */
	private void handleSetTouch(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) {
		if (data == null || data.length < 3) {
			LogManager.ErrorLog(getClass(), "handleSetTouch, data == null");
			return;
		}
		byte type = data[0];
		
		short sensitive = Tool.byteArrayToShort(data, 1, 2, false);
		
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("type=%d\n", type);
			String dataString2 = String.format("sensitivity=%d\n", sensitive);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + "}\n");
		}	
				
		ENABLE_TOUCH = (type == 0x01) ? true : false;
		TOUCH_SENSITIVITY = sensitive;
		this.onSetupTouch(type, sensitive);
	}
	
	/**
	 * Body: module id (4), version (4), lang (1). If the module's ConfigureUI.xml is already on
	 * disk, it is parsed and loaded at once. Otherwise the module is queued and its files are
	 * requested, and loading finishes in handleSendModuleFile.
	 */
	private void handleLoadModule(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {
		if (data == null || data.length < 9) {
			LogManager.ErrorLog(getClass(), "handleLoadModule, data == null");
			return;
		}
		if (c == null) {
			LogManager.ErrorLog(getClass(), "handleLoadModule, context == null");
			return;
		}

		LoadModule loadModule = new LoadModule();
		loadModule.moduleId = Tool.byteArrayToInt(data, 0, 4, false);
		loadModule.version = Tool.byteArrayToInt(data, 4, 4, false);
		loadModule.lang = data[8];
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("module id=%d\n", loadModule.moduleId);
			String dataString2 = String.format("version=%d\n", loadModule.version);
			String dataString3 = String.format("lang=%d\n", loadModule.lang);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + dataString3 + "}\n");
		}	
		// 檢查檔案是否存在
		File file = new File(String.format("%s/%d_%d_%d/ConfigureUI.xml", c.getFilesDir().getAbsolutePath(), loadModule.moduleId, loadModule.lang, loadModule.version));
		boolean isNeedRequestModuleFile = true;
		if (file.exists()) {
			isNeedRequestModuleFile = false;
		}
		LogManager.Debug(AiwiProtocol.class, String.format("isNeedRequestModuleFile=%s", String.valueOf(isNeedRequestModuleFile)));
		Exception exp = null;
		// The entry is queued before the request goes out, so the SEND_MODULE_FILE handled later
		// on this thread finds it. The queue is not checked for an existing entry, so a repeated
		// LOAD_MODULE adds another one.
		if (isNeedRequestModuleFile) {			
			// 放入隊列中
			this.loadModuleQuene.add(loadModule);
			
			// 要求取得模組檔案
			try {
				this.requestModuleFile(c, loadModule.moduleId, loadModule.version, loadModule.lang);
			}
			catch(Exception ex) {
				// A failed request is rethrown at the end of the method, and the queue entry added
				// above stays queued.
				exp = ex;
			}
		}
		else {
			LogManager.Debug(AiwiProtocol.class, String.format("onLoadModule, moduleId:%d, version:%d, lang:%d", loadModule.moduleId, loadModule.version, loadModule.lang));
			String configurePath = String.format("%s/%d_%d_%d/ConfigureUI.xml", 
					c.getFilesDir().getAbsolutePath(), 
					loadModule.moduleId, 
					loadModule.lang, 
					loadModule.version);
				
			// 解析configure設定檔
			ConfigureUI configureUI = new ConfigureUI();
			configureUI.moduleId = loadModule.moduleId;
			configureUI.lang = loadModule.lang;
			configureUI.version = loadModule.version;
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				SAXParser parser = factory.newSAXParser();
				ConfigureUIHandler handler = new ConfigureUIHandler(configureUI);
				File tmpFileObj = new File(configurePath);
				// try-with-resources closes the stream even when parsing throws.
				try (FileInputStream fis = new FileInputStream(tmpFileObj)) {
					parser.parse(fis, handler);
				}
				handler.release();
			}
			catch (Exception ex) {
				// A parse failure discards the current layout as well as the new one and reports
				// -11; no load result is sent.
				if (currentConfigureUI != null)
					currentConfigureUI.release();
				currentConfigureUI = null;
				
				this.onSendGameModuleError(-11);
				return;
			}
			// The previous layout is released only after the new one has parsed successfully.
			if (currentConfigureUI != null)
				currentConfigureUI.release();
			currentConfigureUI = null;
			// Next, onLoadModule is called and result 0 is sent back; loadModuleResult sends
			// nothing before the session is established.
			currentConfigureUI = configureUI;
			
			// 註冊模組載入
			this.onLoadModule(loadModule.moduleId, loadModule.version, loadModule.lang);
			
			// 通知模組載入結果
			this.loadModuleResult(c, 0, loadModule.moduleId, loadModule.version, loadModule.lang);
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Body: module id (4), version (4), lang (1), result (1), then a zip archive from byte 10. A
	 * zero result unpacks the archive into the module folder, takes the queued entry for that
	 * module and version, and loads it the way handleLoadModule does. Failures go to
	 * onSendGameModuleError: -1 host reported failure, -2 unzip failed, -3 no queued entry, -5
	 * parse or reply failed.
	 */
	private void handleSendModuleFile(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) {
		if (data == null || data.length < 10) {
			LogManager.ErrorLog(getClass(), "handleLoadModule, data == null");
			return;
		}
		int moduleID = Tool.byteArrayToInt(data, 0, 4, false);
		int version = Tool.byteArrayToInt(data, 4, 4, false);
		byte lang = data[8];
		int result = data[9];
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("module id=%d\n", moduleID);
			String dataString2 = String.format("version=%d\n", version);
			String dataString3 = String.format("lang=%d\n", lang);
			String dataString4 = String.format("result=%d\n", result);					
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + dataString3 + dataString4 + "}\n");
		}	

		// 成功的話,解壓縮數據,失敗直接傳回
		if (result == 0) {
			// 解壓縮數據
			String unzipDirectory = String.format("%s/%d_%d_%d", c.getFilesDir().getAbsolutePath(), moduleID, lang, version);	
			// The archive is read straight from the packet buffer, skipping the 10-byte prefix.
			ByteArrayInputStream bais = new ByteArrayInputStream(data, 10, data.length - 10);
			boolean isSuccessed = FileManager.unpackZip(unzipDirectory, bais);
			if (isSuccessed) {
				// Locks on this because the read loop and release also clear the queue under that
				// lock.
				synchronized(AiwiProtocol.this) {
					LogManager.Debug(AiwiProtocol.class, "745 synchronizing");
					// 判斷Queue中是否有值,如果有值,取出,
					LoadModule lm = this.GetLoadModuleFromQueue(moduleID, version);
					
					// The lookup ignores lang, so the first queued entry with the same module id
					// and version is loaded, and its own lang names the folder that is parsed.
					if (lm != null) {
						// 將lm從Queue移除,
						this.RemoveModuleOfQueue(moduleID, version);
					
						try {							
							LogManager.Debug(AiwiProtocol.class, String.format("onLoadModule, moduleId:%d, version:%d, lang:%d", lm.moduleId, lm.version, lm.lang));
							String configurePath = String.format("%s/%d_%d_%d/ConfigureUI.xml", 
									c.getFilesDir().getAbsolutePath(), 
									lm.moduleId, 
									lm.lang, 
									lm.version);
							
							// 解析configure設定檔
							ConfigureUI configureUI = new ConfigureUI();
							configureUI.moduleId = lm.moduleId;
							configureUI.lang = lm.lang;
							configureUI.version = lm.version;
							
							SAXParserFactory factory = SAXParserFactory.newInstance();
							factory.setNamespaceAware(true);
							SAXParser parser = factory.newSAXParser();
							ConfigureUIHandler handler = new ConfigureUIHandler(configureUI);
							File tmpFileObj = new File(configurePath);
							try (FileInputStream fis = new FileInputStream(tmpFileObj)) {
								parser.parse(fis, handler);
							}
							handler.release();
							if (currentConfigureUI != null)
								currentConfigureUI.release();
							currentConfigureUI = null;
							currentConfigureUI = configureUI;
										
							// 註冊模組載入
							this.onLoadModule(lm.moduleId, lm.version, lm.lang);
							
							// 通知模組載入結果
							LogManager.Debug(AiwiProtocol.class, "775 before send load module result.");
							this.loadModuleResult(c, 0, lm.moduleId, lm.version, lm.lang);
							LogManager.Debug(AiwiProtocol.class, "777 after send load module result.");
						}
						catch (Exception ex) {
							ex.printStackTrace();
							this.onSendGameModuleError(-5);
						}
					}
					else {
						LogManager.FrameworkLog(AiwiProtocol.class, "Queue is not have any SetLayout object.");
						this.onSendGameModuleError(-3);
					}
				}// END SYNCHRONIZED
			}
			else {
				// When unzip fails, the queued entry is dropped so it is never loaded later.
				boolean bRemove = this.RemoveModuleOfQueue(moduleID, version);
				LogManager.FrameworkLog(AiwiProtocol.class, "<WARNING> Unzip layout file failed!!! Operation cancel.bRemove=" + bRemove);
				this.onSendGameModuleError(-2);
			}
		}
		else {
			LogManager.FrameworkLog(AiwiProtocol.class, String.format("Send module failed, result code:%d", result));
			this.onSendGameModuleError(-1);
		}
	}
		
	/**
	 * Forwards to onAiwiConsoleQuitGame; the body is ignored.
	 */
	private void handleAiwiConsoleQuitGame(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + "}\n");
		}	
		
		this.onAiwiConsoleQuitGame();
	}
	
	/**
	 * Forwards to onAiwiConsoleClose; the body is ignored.
	 */
	private void handleAiwiConsoleClose(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + "}\n");
		}	
		
		this.onAiwiConsoleClose();
	}
	
	/**
	 * Body: a type byte, then a 4-byte input id, both passed to onPopTextInput; a later
	 * CLOSE_TEXT_INPUT names the box by the same kind of id.
	 */
	private void handlePopTextInput(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {	
		if (data == null || data.length < 5) {
			LogManager.ErrorLog(getClass(), "handlePopTextInput, data == null");
			return;
		}
		byte bType = data[0];		
		int iInputId = Tool.byteArrayToInt(data, 1, 4, false);

		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString1 = String.format("type=%d\n", bType);
			String dataString3= String.format("inputid=%d\n", iInputId);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString3 + "}\n");
		}
		
		this.onPopTextInput(bType, iInputId);
	}
	
	/**
	 * Body: the 4-byte input id of the box to close.
	 */
	private void handleCloseTextInput(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {
		if (data == null || data.length < 4) {
			LogManager.ErrorLog(getClass(), "handleCloseTextInput, data == null");
			return;
		}
		int iInputId = Tool.byteArrayToInt(data, 0, 4, false);

		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString3= String.format("inputid=%d\n", iInputId);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString3 + "}\n");
		}	
		
		this.onCloseTextInput(iInputId);
	}
	
	/**
	 * Body: major version (2), minor version (2), content length (4), then UTF-8 text, the same
	 * layout sendMsgNotify writes. A body under 8 bytes is only logged.
	 */
	private void handleMsgNotify(Context c, AiwiConnection connection, AiwiProtocolHeader header, byte[] data) {
		if (data != null && data.length >= 8) {
			// get major version
			short shMajorVersion = Tool.byteArrayToShort(data, 0, 2, false);
			// get minor version
			short shMinorVersion = Tool.byteArrayToShort(data, 2, 2, false);
			// get length
			int iLength = Tool.byteArrayToInt(data, 4, 4, false);
			// 取得內容
			int iAvailable = Math.min(Math.max(iLength, 0), data.length - 8);
			// The declared length is clamped to what actually arrived. With a 20-byte body and a
			// length field of 100, 12 bytes are used; a negative length gives an empty message.
			byte[] bAryMsg = new byte[iAvailable];
			for (int i = 0; i < iAvailable; i++) {
				bAryMsg[i] = data[i + 8];
			}
			String sMsg = "";
			try {
				sMsg = new String(bAryMsg,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (SHOW_PACKET_DETAIL) {
				String hdrString = String.format("[%s]\n", commandToString(header.command));
				String hdrString1 = String.format("session id=%d\n", header.sessionId);
				String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
				String hdrString3 = String.format("data length=%d\n", header.dataLength);
				String dataString1 = String.format("major_version=%d\n", shMajorVersion);
				String dataString2= String.format("minor_version=%d\n", shMinorVersion);
				String dataString3 = String.format("length=%d\n", iLength);
				String dataString4 = String.format("content=%s\n", sMsg);
				LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString1 + dataString2 + dataString3 + dataString4 +"}\n");
			}	
			
			this.onMsgNotify(shMajorVersion, shMinorVersion, sMsg);
		}
		else {
			LogManager.ErrorLog(getClass(), "handleMsgNotify, data == null");
		}
	}
	
	/**
	 * Handles the answer to recoverSessionRequest. 0 confirms the connection and reports nothing
	 * yet; 1 clears SESSION_ID and reports Invalid session; any other non-zero code is reported
	 * with an empty message.
	 */
	private void handleResponseSessionRecovery(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {
		if (data == null) {
			LogManager.ErrorLog(getClass(), "handleResponseSessionRecovery, data == null");
			return;
		}
		byte result = data[0];
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			String dataString = String.format("result=%d\n", result);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + dataString + "}\n");
		}
		
		String errorString = "";
		switch(result) {
			case 0x00 : {
				// reply ok
				this.confirmConnection(c, 0);				
				break;
			}
			
			case 0x01 : {
				// invalid session
				SESSION_ID = 0;
				errorString = "Invalid session";
				break;
			}
		}
		// 註冊連線結果
		if (result != 0)
			onDidConnectToHost(result, errorString);
	}
	
	/**
	 * Body: module id (4), scene id (2) and a 2-byte view word. Bits 0 to 12 of its BitSet form
	 * the view id and bits 13 to 15 the type bits; type bit 0 set means sub view and clear means
	 * main view, as the log shows.
	 */
	private void handleSetView(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) {	
		if (data == null || data.length < 8) {
			LogManager.ErrorLog(getClass(), "handleSetView, data == null");
			return;
		}
		// get moduleID
		int moduleID = Tool.byteArrayToInt(data, 0, 4, false);
		// get sceneID
		short sceneID = Tool.byteArrayToShort(data, 4, 2, false);
		// The word is read as a short and written back as two bytes so Tool can turn it into a
		// BitSet indexed for the splits below.
		byte[] viewWordBytes = Tool.shortToByteArray(Tool.byteArrayToShort(data, 6, 2, false), true);
		BitSet viewWordBits = Tool.byteArrayToBitSet(viewWordBytes, 0, viewWordBytes.length);
		BitSet viewIdBits = new BitSet();
		BitSet typeBits = new BitSet(3);
		for(int i = 0; i < 3; i++) {
			typeBits.set(i, viewWordBits.get(i + 13));
		}
		
		for(int i = 0; i < 13; i++) {
			viewIdBits.set(i, viewWordBits.get(i));
		}
		byte[] viewIDData = Tool.bitSetToByteArray(viewIdBits, 16);
		short viewID = Tool.byteArrayToShort(viewIDData, 0, viewIDData.length, true);

		if (SHOW_PACKET_DETAIL) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("[%s]\n", commandToString(header.command)));
			sb.append("{\n");
			sb.append(String.format("session id=%d\n", header.sessionId));
			sb.append(String.format("time stamp=%d\n", header.timestamp));
			sb.append(String.format("data length=%d\n", header.dataLength));
			sb.append(String.format("module id=%d\n", moduleID));
			sb.append(String.format("scene id=%d\n", sceneID));
			sb.append(String.format("is main view=%s\n", String.valueOf(!typeBits.get(0))));
			sb.append(String.format("is sub view=%s\n", String.valueOf(typeBits.get(0))));
			sb.append(String.format("viewId=%d\n", viewID));
			sb.append("}\n");	
			LogManager.FrameworkLog(AiwiProtocol.class, sb.toString());
		}
		LogManager.Debug(AiwiProtocol.class, String.format("onSetupView, moduleId:%d, sceneId:%d, viewId:%d", moduleID, sceneID, viewID));
		// onSetupView receives its own ConfigureUI built from the current layout, not
		// currentConfigureUI itself.
		ConfigureUI config = new ConfigureUI(this.currentConfigureUI);
		this.onSetupView(config, moduleID, sceneID, viewID, typeBits);
	}
	
	/**
	 * The reply is left to onQueryCurrentLayout; sendCurrentLayout builds the matching
	 * SEND_CURRENT_LAYOUT packet.
	 */
	private void handleQueryCurrentLayout(
			Context c, 
			AiwiConnection connection, 
			AiwiProtocolHeader header, 
			byte[] data
	) throws Exception {	
		if (SHOW_PACKET_DETAIL) {
			String hdrString = String.format("[%s]\n", commandToString(header.command));
			String hdrString1 = String.format("session id=%d\n", header.sessionId);
			String hdrString2 = String.format("time stamp=%d\n", header.timestamp);
			String hdrString3 = String.format("data length=%d\n", header.dataLength);
			LogManager.FrameworkLog(AiwiProtocol.class, hdrString + "{\n" + hdrString1 + hdrString2 + hdrString3 + "}\n");
		}	
		
		// 回呼onQueryCurrentLayout
		this.onQueryCurrentLayout();	
	}
	
	/**
	 * Milliseconds since initWork, truncated to int, so the value wraps after about 24.8 days on
	 * one connection.
	 */
	public synchronized int getTimestamp() {
		return (int)(System.currentTimeMillis() - this.socketConnectStartTimestamp);
	}
	
	/**
	 * Runs on the timer thread once a second. The send comes first, so a write failure throws
	 * before the counter moves, and the timer task then reports level 4 and cancels itself.
	 * Otherwise the counter grows unless a module file is being received.
	 */
	private void keepAliveAck(Context c) throws Exception {
		byte[] data = Tool.intToByteArray(keepAliveSN, false);
		this.sendCommand(c, AIWI_PROT_CMD_KEEP_ALIVE_ACK, data, 0, data.length);
		
		// 順便計算網路狀況
		if (b_RecvModuleFile == false) {
			timeoutCounter++;
			// TIMEOUT_SECOND is tested first, so it wins if two thresholds are set equal. Exact
			// equality means a level is reported only on the tick the counter reaches it.
			if (timeoutCounter == TIMEOUT_SECOND) {
				this.onWeakNetworkNotification(4);
			}
			else if (timeoutCounter == WEAK_NETWORK_LEVEL_3) {
				this.onWeakNetworkNotification(3);
			}
			else if (timeoutCounter == WEAK_NETWORK_LEVEL_2) {
				this.onWeakNetworkNotification(2);
			}
			else if (timeoutCounter == WEAK_NETWORK_LEVEL_1) {
				this.onWeakNetworkNotification(1);
			}			
		}
	}

	/**
	 * Sends identity and credentials as one key=value;... string, for example
	 * OS=Android;PIN=...;..., in HashMap order and encoded with the default charset.
	 */
	private void requestConnection(Context c) throws Exception {
		// merge array to one line
		HashMap<String, String> dictionary = new HashMap<String, String>();
		dictionary.put("ID", MOBILE_ID);
		dictionary.put("NAME", Build.DEVICE);
		dictionary.put("OS", "Android");
		dictionary.put("OS_VER", Build.VERSION.RELEASE);
		dictionary.put("MODEL", Build.MODEL);
		dictionary.put("PROTO_VER", PROTOCAL_VERSION);
		dictionary.put("PIN", PINCODE);
		dictionary.put("MP_CODE", MOBILE_PROMOTE_CODE);		
		dictionary.put("CLIENT_VER", CLIENT_VERSION);			

		String infoString = "";
		for (String key : dictionary.keySet()) {
			String value = dictionary.get(key);
			if (infoString.length() > 0)
				infoString += ";";
			infoString += String.format("%s=%s", key, value);
		}
		// NoQR is a bare flag with no =, appended after all pairs.
		if (BROADCAST_CONNECT)
			infoString += ";NoQR";

		// PIN碼不寫入記錄
		LogManager.Debug(AiwiProtocol.class, String.format("infoString:%s", infoString.replace("PIN=" + PINCODE, "PIN=***")));
		
		Exception exp = null;
		byte[] infoData = infoString.getBytes();
		try {
			this.sendCommand(c, AIWI_PROT_CMD_REQUEST_CONNECTION, infoData, 0, infoData.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		dictionary.clear();
		if (exp != null)
			throw exp;
	}
    
	/**
	 * The body is the single result byte; both the connection and the recovery path send 0.
	 */
	private void confirmConnection(Context c, int result) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte)result);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_CONFIRM_CONNECTION, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}		
		if (exp != null)
			throw exp;
	}
	
	/**
	 * The body is the single query type byte; the handshake sends 1.
	 */
	private void queryAiwiConsoleInfo(Context c, int type) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte)type);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_QUERY_AIWI_CONSOLE_INFO, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}		
		if (exp != null)
			throw exp;
	}
	
	private void endQueryAiwiConsoleInfo(Context c) throws Exception {
		this.sendCommand(c, AIWI_PROT_CMD_END_QUERY_AIWI_CONSOLE_INFO, null, 0, 0);
	}
	
	private void recoverSessionRequest(Context c) throws Exception {
		this.sendCommand(c, AIWI_PROT_CMD_RECOVER_SESSION_REQUEST, null, 0, 0);
	}
	
	/**
	 * Body: module id (4), version (4), lang (1), the same order as the LOAD_MODULE that triggered
	 * it.
	 */
	private void requestModuleFile(Context c, int moduleID, int version, byte lang) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(9);
		buffer.order(ByteOrder.nativeOrder());
		buffer.putInt(moduleID);
		buffer.putInt(version);
		buffer.put(lang);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_REQUEST_MODULE_FILE, data, 0, data.length);	
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Body: result (1), module id (4), version (4), lang (1). Before SESSION_ESTABLISHED, or while
	 * SESSION_ID is 0, it only logs an error and sends nothing.
	 */
	private void loadModuleResult(Context c, int result, int moduleId, int version, byte lang) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			LogManager.ErrorLog(getClass(), "loadModuleResult, isSessionEstablished == false || SESSION_ID == 0");
			return;
		}
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 畫面配置結果:%d", c.getClass().getSimpleName(), result));
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte)result);
		buffer.putInt(moduleId);
		buffer.putInt(version);
		buffer.put(lang);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_LOAD_MODULE_RESULT, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * The names are for logs only. LOAD_MODULE and LOAD_MODULE_RESULT are logged as SET_LAYOUT and
	 * SET_LAYOUT_RESULT, and codes without a case, such as REPLY_TEXT_INPUT, give NON-DEFINED
	 * COMMAND.
	 */
	private String commandToString(int command) {
		String tmpString = "";
		switch (command) {
			case AIWI_PROT_CMD_KEEP_ALIVE_ACK :
				tmpString = "AIWI_PROT_CMD_KEEP_ALIVE_ACK";
				break;
				
			case AIWI_PROT_CMD_REQUEST_CONNECTION :
				tmpString = "AIWI_PROT_CMD_REQUEST_CONNECTION";
				break;
				
			case AIWI_PROT_CMD_RESPONSE_CONNECTION :
				tmpString = "AIWI_PROT_CMD_RESPONSE_CONNECTION";
				break;
				
			case AIWI_PROT_CMD_CONFIRM_CONNECTION :
				tmpString = "AIWI_PROT_CMD_CONFIRM_CONNECTION";
				break;
				
				
			case AIWI_PROT_CMD_QUERY_PHONE_INFO :
				tmpString = "AIWI_PROT_CMD_QUERY_PHONE_INFO";
				break;
				
			case AIWI_PROT_CMD_END_QUERY_PHONE_INFO :
				tmpString = "AIWI_PROT_CMD_END_QUERY_PHONE_INFO";
				break;
				
			case AIWI_PROT_CMD_REPLY_PHONE_INFO :
				tmpString = "AIWI_PROT_CMD_REPLY_PHONE_INFO";
				break;
				
			case AIWI_PROT_CMD_QUERY_AIWI_CONSOLE_INFO :
				tmpString = "AIWI_PROT_CMD_QUERY_AIWI_CONSOLE_INFO";
				break;
				
			case AIWI_PROT_CMD_END_QUERY_AIWI_CONSOLE_INFO :
				tmpString = "AIWI_PROT_CMD_END_QUERY_AIWI_CONSOLE_INFO";
				break;
				
			case AIWI_PROT_CMD_REPLY_AIWI_CONSOLE_INFO :
				tmpString = "AIWI_PROT_CMD_REPLY_AIWI_CONSOLE_INFO";
				break;
				
			case AIWI_PROT_CMD_SESSION_ESTABLISHED :
				tmpString = "AIWI_PROT_CMD_SESSION_ESTABLISHED";
				break;
				
			case AIWI_PROT_CMD_SET_SENSOR :
				tmpString = "AIWI_PROT_CMD_SET_SENSOR";
				break;
				
			case AIWI_PROT_CMD_SET_SENSOR_RAW :
				tmpString = "AIWI_PROT_CMD_SET_SENSOR_RAW";
				break;
				
			case AIWI_PROT_CMD_SET_VIBRATION :
				tmpString = "AIWI_PROT_CMD_SET_VIBRATION";
				break;
				
			case AIWI_PROT_CMD_VIBRATION_WITH_SOUND :
				tmpString = "AIWI_PROT_CMD_VIBRATION_WITH_SOUND";
				break;
				
			case AIWI_PROT_CMD_PLAY_SOUND :
				tmpString = "AIWI_PROT_CMD_PLAY_SOUND";
				break;
				
			case AIWI_PROT_CMD_SET_TOUCH :
				tmpString = "AIWI_PROT_CMD_SET_TOUCH";
				break;
				
			case AIWI_PROT_CMD_LOAD_MODULE :
				tmpString = "AIWI_PROT_CMD_SET_LAYOUT";
				break;
								
			case AIWI_PROT_CMD_LOAD_MODULE_RESULT :
				tmpString = "AIWI_PROT_CMD_SET_LAYOUT_RESULT";
				break;
				
			case AIWI_PROT_CMD_SEND_MODULE_FILE :
				tmpString = "AIWI_PROT_CMD_SEND_MODULE_FILE";
				break;
				
			case AIWI_PROT_CMD_REQUEST_MODULE_FILE :
				tmpString = "AIWI_PROT_CMD_REQUEST_MODULE_FILE";
				break;
				
			case AIWI_PROT_CMD_AIWI_CONSOLE_QUIT_GAME :
				tmpString = "AIWI_PROT_CMD_AIWI_CONSOLE_QUIT_GAME";
				break;
				
			case AIWI_PROT_CMD_AIWI_CONSOLE_CLOSE :
				tmpString = "AIWI_PROT_CMD_AIWI_CONSOLE_CLOSE";
				break;
				
			case AIWI_PROT_CMD_SEND_KEY :
				tmpString = "AIWI_PROT_CMD_SEND_KEY";
				break;
				
			case AIWI_PROT_CMD_SEND_TOUCH :
				tmpString = "AIWI_PROT_CMD_SEND_TOUCH";
				break;
				
			case AIWI_PROT_CMD_PHONE_STATUS_CHANGE :
				tmpString = "AIWI_PROT_CMD_PHONE_STATUS_CHANGE";
				break;
				
			case AIWI_PROT_CMD_PHONE_QUIT_GAME :
				tmpString = "AIWI_PROT_CMD_PHONE_QUIT_GAME";
				break;
			
			case AIWI_PROT_CMD_PHONE_CLOSE :
				tmpString = "AIWI_PROT_CMD_PHONE_CLOSE";
				break;
				
			case AIWI_PROT_CMD_RECOVER_SESSION_REQUEST :
				tmpString = "AIWI_PROT_CMD_RECOVER_SESSION_REQUEST";
				break;
				
			case AIWI_PROT_CMD_RESPONSE_SESSION_RECOVERY :
				tmpString = "AIWI_PROT_CMD_RESPONSE_SESSION_RECOVERY";
				break;
				
			case AIWI_PROT_CMD_SEND_TEXT :
				tmpString = "AIWI_PROT_CMD_SEND_TEXT";
				break;
				
			case AIWI_PROT_CMD_SET_VIEW :
				tmpString = "AIWI_PROT_CMD_SET_VIEW";
				break;
							
			case AIWI_PROT_CMD_SET_VIEW_RESULT :
				tmpString = "AIWI_PROT_CMD_SET_VIEW_RESULT";
				break;			
				
			case AIWI_PROT_CMD_LAYOUT_CHANGED :
				tmpString = "AIWI_PROT_CMD_LAYOUT_CHANGED";
				break;	
				
			case AIWI_PROT_CMD_QUERY_CURRENT_LAYOUT :
				tmpString = "AIWI_PROT_CMD_QUERY_CURRENT_LAYOUT";
				break;	
				
			case AIWI_PROT_CMD_SEND_CURRENT_LAYOUT :
				tmpString = "AIWI_PROT_CMD_SEND_CURRENT_LAYOUT";
				break;	
				
			case AIWI_PROT_CMD_SEND_SENSOR_RAW :
				tmpString = "AIWI_PROT_CMD_SEND_SENSOR_RAW";
				break;	
				
			case AIWI_PROT_CMD_POP_TEXT_INPUT :
				tmpString = "AIWI_PROT_CMD_POP_TEXT_INPUT";
				break;
			case AIWI_PROT_CMD_CLOSE_TEXT_INPUT:
				tmpString = "AIWI_PROT_CMD_CLOSE_TEXT_INPUT";
				break;
			case AIWI_PROT_CMD_MSG_NOTIFY:
				tmpString = "AIWI_PROT_CMD_MSG_NOTIFY";
				break;
				
			default :
				tmpString = "NON-DEFINED COMMAND";
				break;
		}
		return tmpString;
	}
	
	/* Class Methods */
	public boolean startWork(final Context context, AiwiConnection connection) throws Exception {
		// Runs the connection on the calling thread and returns only when the loop ends: true
		// after an interrupt or a handler exception, and false at once for a null connection. A
		// failed header or body read interrupts the thread and throws instead of returning.
		if(connection != null) {
			LogManager.Debug(AiwiProtocol.class, "Start protocol work");
			
			// workThread records the calling thread so stop() can interrupt this loop from
			// elsewhere.
			aiwiConnection = connection;
			
			// 取得目前的工作Thread
			workThread = Thread.currentThread();
			
			// 進行初始化工作
			initWork(context);
			
			// SESSION_ID is zeroed just before the test, so the branch taken here sends a fresh
			// requestConnection.
			SESSION_ID = 0;
			// 如果SESSION_ID == 0, 就用request connection, 否則的話用recover session request
			if (SESSION_ID == 0) {
				this.requestConnection(context);
			}
			else {
				this.recoverSessionRequest(context);
			}
				
			// 設定Timer用來送出KeepAlive
			
			try {
				// Any timer left from an earlier startWork is cancelled first so two keep-alive
				// streams do not run together; errors from cancel are ignored.
				if (keepAliveTimer != null) {
					keepAliveTimer.cancel();
					keepAliveTimer.purge();
				}
			} 
			catch(Exception ex) {
				
			}
			keepAliveTimer = null;
			// As a daemon timer it does not keep the process alive. The first keep-alive goes out
			// immediately, then one every 1000 ms.
			keepAliveTimer = new Timer("KeepAliveTimer", true);
			keepAliveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// 送出KeepAliveACK
					try {
						keepAliveAck(context);
					}
					catch(Exception ex) {		
						ex.printStackTrace();
						// A failing keep-alive cancels only this task and reports level 4; the
						// read loop is not stopped here.
						this.cancel();
						// 斷線處理
						onWeakNetworkNotification(4);
					}
				}
			}, 0, 1000);

			// 開始讀取loop			
			AiwiProtocolHeader header = new AiwiProtocolHeader();
			// data is reassigned for each packet, and handlers receive null for an empty body.
			byte[] data = null;
			
			// Each pass reads exactly one header, then its body if dataLength is above 0, then
			// dispatches, so every handler runs on this thread in packet order.
			while(!Thread.currentThread().isInterrupted()) {		
				
				// 讀取資料
				byte[] headerData = new byte[HEADER_LENGTH];
				Exception exp = null;
				try {					
					// The second argument to read is the command byte; 0 is passed because the
					// command is not known yet.
					connection.read(headerData, (byte)0);
					// Any successful read counts as a sign of life and resets the weak-network
					// counter.
					timeoutCounter = 0;
				}
				catch(Exception e) {	
						// 清空Queue
						synchronized(AiwiProtocol.this) {
							// The queue is cleared under the same lock handleSendModuleFile and
							// release use, so modules still waiting for files are forgotten once
							// the header read fails.
							LogManager.Debug(AiwiProtocol.class, "1291 synchronizing");
							if (loadModuleQuene != null)
								loadModuleQuene.clear();
						}
						LogManager.Debug(AiwiProtocol.class, String.format("Read data(header) fail, interrupt thread:%s", Thread.currentThread().getName()));
						// 中斷目前執行緒
						Thread.currentThread().interrupt();
						throw e;
				}
				if (headerData.length == HEADER_LENGTH) {
					// handle packet
					try {
						// 判斷packet id是否符合
						if (headerData[0] == PROTOCOL_ID) {
							// Field offsets follow the header layout: session id at 1, timestamp
							// at 5, command at 9, body length at 10.
							header.sessionId = Tool.byteArrayToInt(headerData, 1, 4, false);
							header.timestamp = Tool.byteArrayToInt(headerData, 5, 4, false);
							header.command = headerData[9];
							header.dataLength = Tool.byteArrayToInt(headerData, 10, 4, false);							
							
							data = null;
							// 讀取資料長度
							if (header.dataLength > 0) {
								// The body is allocated at the declared length, and that many
								// bytes are read below.
								data = new byte[header.dataLength];
							}
							
							if (data != null) {
								try {
									// The flag keeps keepAliveAck from counting timeouts while a
									// possibly large module file body is read.
									if (header.command == AIWI_PROT_CMD_SEND_MODULE_FILE)
										b_RecvModuleFile = true;
									// read data from socket
									connection.read(data, header.command);
									// Cleared only after a successful read; a throwing read leaves
									// it set, but the loop then ends.
									b_RecvModuleFile = false;
									timeoutCounter = 0;
								}
								catch(Exception e) {
									LogManager.Debug(AiwiProtocol.class, String.format("Read data(body) fail, interrupt thread:%s", Thread.currentThread().getName()));
									// 中斷目前執行緒
									Thread.currentThread().interrupt();
									throw e;
								}
							}
							
							// Show log
							if (SHOW_PACKET_COMMAND && header.command != AIWI_PROT_CMD_KEEP_ALIVE_ACK) {
								LogManager.Debug(AiwiProtocol.class, String.format("command:%s", this.commandToString(header.command)));
							}
							
							// check command and handle
							switch(header.command) {
								// Commands this side only sends are logged as not defined, and a
								// handler that throws ends the loop through the catch below.
								case AIWI_PROT_CMD_KEEP_ALIVE_ACK :
									handleKeepAliveAck(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_REQUEST_CONNECTION :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_RESPONSE_CONNECTION :
									handleResponseConnection(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_CONFIRM_CONNECTION :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_QUERY_PHONE_INFO :
									handleQueryPhoneInfo(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_END_QUERY_PHONE_INFO :
									handleEndQueryPhoneInfo(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_REPLY_PHONE_INFO :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_QUERY_AIWI_CONSOLE_INFO :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_END_QUERY_AIWI_CONSOLE_INFO :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_REPLY_AIWI_CONSOLE_INFO :
									this.handleReplyAiwiConsoleInfo(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_SESSION_ESTABLISHED :
									this.handleSessionEstablished(context, connection, header, data);
									break;
									
								// SET_SENSOR and SET_SENSOR_RAW share one handler and differ only
								// in the raw flag.
								case AIWI_PROT_CMD_SET_SENSOR :
									this.handleSetSensor(context, connection, header, data, false);
									break;
									
								case AIWI_PROT_CMD_SET_SENSOR_RAW :
									this.handleSetSensor(context, connection, header, data, true);
									break;
									
								case AIWI_PROT_CMD_PLAY_SOUND :
									// A null body is passed as length 0, which the handler rejects
									// with a log.
									this.handlePlaySound(context, connection, header, data, 0, data == null ? 0 : data.length);
									break;
									
								case AIWI_PROT_CMD_SET_VIBRATION :
									this.handleSetVibration(context, connection, header, data, 0, data == null ? 0 : data.length);
									break;
									
								case AIWI_PROT_CMD_VIBRATION_WITH_SOUND :
									this.handleVibrationWithSound(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_SET_TOUCH :
									handleSetTouch(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_LOAD_MODULE :
									this.handleLoadModule(context, connection, header, data);
									break;
										
								case AIWI_PROT_CMD_LOAD_MODULE_RESULT :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_SEND_MODULE_FILE :
									this.handleSendModuleFile(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_REQUEST_MODULE_FILE :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_AIWI_CONSOLE_QUIT_GAME :
									handleAiwiConsoleQuitGame(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_AIWI_CONSOLE_CLOSE :
									handleAiwiConsoleClose(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_SEND_KEY :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_SEND_TOUCH :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_PHONE_STATUS_CHANGE :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_PHONE_QUIT_GAME :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
								
								case AIWI_PROT_CMD_PHONE_CLOSE :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_RECOVER_SESSION_REQUEST :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
								break;
									
								case AIWI_PROT_CMD_RESPONSE_SESSION_RECOVERY :
									this.handleResponseSessionRecovery(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_SEND_TEXT :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_SET_VIEW :
									// 設定View配置
									handleSetView(context, connection, header, data);
									break;
								case AIWI_PROT_CMD_SET_VIEW_RESULT :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_LAYOUT_CHANGED :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_QUERY_CURRENT_LAYOUT :
									// 查詢手機目前配置
									handleQueryCurrentLayout(context, connection, header, data);
									break;
									
								case AIWI_PROT_CMD_SEND_CURRENT_LAYOUT :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
									
								case AIWI_PROT_CMD_POP_TEXT_INPUT :
									// 彈出輸入框
									handlePopTextInput(context, connection, header, data);
									break;
								case AIWI_PROT_CMD_REPLY_TEXT_INPUT :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
								case AIWI_PROT_CMD_CLOSE_TEXT_INPUT :
									// 關閉輸入框
									this.handleCloseTextInput(context, connection, header, data);
									break;
								case AIWI_PROT_CMD_MSG_NOTIFY :
									this.handleMsgNotify(context, connection, header, data);
									break;										
									
								default :
									LogManager.FrameworkLog(AiwiProtocol.class, String.format("<WARNING> Command code [%d] is not defined.", header.command));
									break;
							}
						}
						else {
							// The body of an invalid packet is not read, so the next header read
							// starts wherever the stream now stands.
							LogManager.FrameworkLog(AiwiProtocol.class, "<WARNING> Invalid packet.");
						}
					}
					catch (Exception e) {
						exp = e;
					}
					// A handler exception interrupts the thread and breaks out of the loop, so
					// startWork returns true rather than throwing.
					if (exp != null) {
						exp.printStackTrace();
						LogManager.Debug(AiwiProtocol.class, String.format("Exception occur, interrupt thread:%s", Thread.currentThread().getName()));
						// 中斷目前執行緒
						Thread.currentThread().interrupt();
						break;
					}
				} // END IF
				else {
					LogManager.ErrorLog(getClass(), "startWork, buffer.length != HEADER_LENGTH");
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Interrupts the read loop's thread, cancels the keep-alive timer and drops the connection so
	 * later sends do nothing. The loop sees the interrupt flag at its next iteration check. It is
	 * synchronized on the same monitor as release.
	 */
	public synchronized void stop() {
		try {
			if (workThread != null) {
				workThread.interrupt();
				workThread = null;
			}

			try {
				if (keepAliveTimer != null) {
					keepAliveTimer.cancel();
					keepAliveTimer.purge();
				}
			} 
			catch(Exception ex) {
				
			}
			keepAliveTimer = null;
			aiwiConnection = null;
		}
		catch(Exception ex) {
			
		}
	}
	
	/* AiwiProtocol Methods */
	
	@Override
	public void setVibration(boolean enable)
	{
		// Only the flag changes, so vibration requests handled after this call are affected and a
		// vibration already running is left alone.
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("是否啟動震動功能:%s", String.valueOf(enable)));
		isEnableVibration = enable;
	}
	
	/**
	 * Body: result (1), module id (4), scene id (2), view id (2), 9 bytes in all. Nothing is sent
	 * before the session is established or while SESSION_ID is 0.
	 */
	@Override
	public void sendSetViewResult(Context c, int result, int moduleID, short sceneID, short viewID) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - View配置結果:%d", c.getClass().getSimpleName(), result));
		ByteBuffer buffer = ByteBuffer.allocate(9);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte)result);
		buffer.putInt(moduleID);
		buffer.putShort(sceneID);
		buffer.putShort(viewID);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_SET_VIEW_RESULT, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Sends the whole backing array of the packet's ByteBuffer, whatever its position or limit.
	 */
	@Override
	public void sendText(Context c, AiwiPacketSendText packet) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 傳送文字:%s", c.getClass().getSimpleName(), packet.text));
		ByteBuffer buffer = packet.array();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_SEND_TEXT, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Same pattern as sendText, under REPLY_TEXT_INPUT, with the same session checks.
	 */
	public void sendReplyInputText(Context c, PacketReplyTextInput packet) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 傳送輸入文字:%s", c.getClass().getSimpleName(), packet.sText));
		ByteBuffer buffer = packet.array();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_REPLY_TEXT_INPUT, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Sent reliable, unlike touch and sensor packets, and only once the session is established.
	 */
	@Override
	public void sendKey(Context c, AiwiPacketSendKey packet) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		
		byte[] data = packet.array().array();
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_SEND_KEY, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Dropped unless the host enabled touch with SET_TOUCH; sent unreliable.
	 */
	@Override
	public void sendTouch(Context c, AiwiPacketSendTouch packet) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		
		if (ENABLE_TOUCH == false)
			return;
		
		byte[] data = packet.array().array();
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_SEND_TOUCH, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Queues one sample under the lock on this and flushes through didSendSensor once
	 * sensorMergeCount samples are pending, so a merge count of 0 or 1 sends every sample on its
	 * own. With no type bit set, samples are discarded and sensorSN does not move.
	 */
	@Override
	public void sendSensor(Context c, SensorRaw acc, SensorRaw gyro, SensorRaw mr) throws Exception {
		if(isSessionEstablished == false || SESSION_ID == 0) {
			return;
		}
		
		synchronized(this) {
			// 取得封包數據長度
			int oneAtomSize = 0;
			// The sizes here only test whether any sensor is selected, which is why the raw sizes
			// are not needed.
			if ( sensorType.get(0) ) {		// 取得加速感測器資料
				oneAtomSize += 3;
			}
			if (sensorType.get(1)) {			// 取得陀螺儀資料
				oneAtomSize += 6;
			}
			if (sensorType.get(2)) {	// 取得磁場資料
				oneAtomSize += 6;
			}
			
			if (oneAtomSize > 0) {							
				SensorData sensorData = new SensorData();
				sensorData.setSN(this.sensorSN);
				sensorData.setSensorAcc(acc);
				sensorData.setSensorGyro(gyro);
				sensorData.setSensorMr(mr);
				
				// 放入陣列中
				this.sensorDatas.add(sensorData);
				this.sensorSN++;	
				// sn values run from 0 through 123456789, then start over.
				if (this.sensorSN > 123456789)
					this.sensorSN = 0;
				
				// 如果累計的數量等於設定值,就送出
				if (this.sensorDatas.size() >= this.sensorMergeCount)
					this.didSendSensor(c);
			}
		} // END SYNCHRONIZED		
	}
	
	/**
	 * Needs only isSessionEstablished, not a non-zero SESSION_ID, and sends a header-only
	 * PHONE_CLOSE.
	 */
	@Override
	public void sendPhoneClose(Context c) throws Exception {	
		if(isSessionEstablished == false) {
			return;
		}
		
		if (c == null || aiwiConnection == null) {
			return;
		}
		
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 關閉手機連線", c.getClass().getSimpleName()));
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_PHONE_CLOSE, null, 0, 0);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * The body is the status as one byte; needs only isSessionEstablished.
	 */
	@Override
	public void sendPhoneStatus(Context c, int status) throws Exception {
		if(isSessionEstablished == false) {
			return;
		}
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 手機狀態改變:%d", c.getClass().getSimpleName(), status));
		byte[] data = new byte[1];
		data[0] = (byte)status;
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_PHONE_STATUS_CHANGE, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Body: MSG_CMD_MAJOR_VERSION (2), MSG_CMD_MINOR_VERSION (2), byte length (4), UTF-8 text.
	 * Example: "hi" gives 8 + 2 = 10 bytes with a length field of 2. A null message is rejected
	 * with a log before the session check.
	 */
	public void sendMsgNotify(Context c, String sMessage) throws Exception {
		if (sMessage == null) {
			LogManager.ErrorLog(getClass(), "sendMsgNotify, sMessage == null");
			return;
		}
		if (isSessionEstablished == false) {
			return;
		}
		
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - MsgNotify:%s", c.getClass().getSimpleName(), sMessage));
		byte[] b = null;
		try {
			b = sMessage.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If UTF-8 encoding fails, an 8-byte body with a length of 0 is sent.
		ByteBuffer buffer = null;
		if (b != null) {
			buffer = ByteBuffer.allocate(8 + b.length);
		}
		else
			buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.nativeOrder());
		buffer.putShort(MSG_CMD_MAJOR_VERSION);
		buffer.putShort(MSG_CMD_MINOR_VERSION);
			
		if (b != null) {
			buffer.putInt(b.length);
			buffer.put(b);
		}
		else
			buffer.putInt(0);
		
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_MSG_NOTIFY, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Body: module id (4), scene id (2), view id (2), 8 bytes in all; needs only
	 * isSessionEstablished.
	 */
	@Override
	public void sendLayoutChanged(Context c, int moduleId, short sceneId, short viewId) throws Exception {
		if (this.isSessionEstablished == false) {
			return;
		}
		
		LogManager.FrameworkLog(AiwiProtocol.class, String.format("%s - 手機畫面配置改變 moduleId:%d, sceneId:%d, viewId:%d", c.getClass().getSimpleName(), moduleId, sceneId, viewId));
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.nativeOrder());
		buffer.putInt(moduleId);
		buffer.putShort(sceneId);
		buffer.putShort(viewId);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_LAYOUT_CHANGED, data, 0, data.length);
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
	
	/**
	 * Same 8-byte layout as sendLayoutChanged, but under SEND_CURRENT_LAYOUT and with no session
	 * check, so it goes out whenever the connection is up.
	 */
	public void sendCurrentLayout(Context c, int moduleID, short sceneID, short viewID) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.nativeOrder());
		buffer.putInt(moduleID);
		buffer.putShort(sceneID);
		buffer.putShort(viewID);
		buffer.flip();
		buffer.clear();
		byte[] data = buffer.array();
		
		Exception exp = null;
		try {
			this.sendCommand(c, AIWI_PROT_CMD_SEND_CURRENT_LAYOUT, data, 0, data.length);		
		}
		catch (Exception ex) {
			exp = ex;
		}
		if (exp != null)
			throw exp;
	}
		
	/**
	 * Removes the first entry that matches module id and version, ignoring lang and skipping null
	 * entries. Breaking right after remove keeps the iterator from advancing over the modified
	 * list. Returns false for a null queue or when nothing matches.
	 */
	private boolean RemoveModuleOfQueue(int iModuleID, int iVersion) {
		if (loadModuleQuene != null) {
			boolean bRemoved = false;
			for(Iterator<LoadModule> iterator = loadModuleQuene.iterator(); iterator.hasNext();)
			{
				LoadModule clsLoadModule = iterator.next();
				if(clsLoadModule == null)
					continue;
				if (clsLoadModule.moduleId == iModuleID && clsLoadModule.version == iVersion) {
					bRemoved = true;
					// 移除
					loadModuleQuene.remove(clsLoadModule);
					break;
				}
			}
			return bRemoved;
		}
		return false;
	}
	
	/**
	 * Returns the first entry that matches module id and version without removing it, or null when
	 * there is none or the queue is null.
	 */
	private LoadModule GetLoadModuleFromQueue(int iModuleID, int iVersion) {
		if (loadModuleQuene != null) {
			LoadModule loadModule = null;
			for(Iterator<LoadModule> iterator = loadModuleQuene.iterator(); iterator.hasNext();)
			{
				LoadModule clsLoadModule = iterator.next();
				if(clsLoadModule == null)
					continue;
				if (clsLoadModule.moduleId == iModuleID && clsLoadModule.version == iVersion) {
					loadModule = clsLoadModule;					
					break;
				}
			}
			return loadModule;
		}
		return null;
	}
}
