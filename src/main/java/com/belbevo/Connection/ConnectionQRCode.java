/*
 * Turns a semicolon-separated connection descriptor into public fields describing a peer: device
 * and OS codes, port, pincode, and which network paths (ad hoc, Wi-Fi, Connectify, hotspot, punch
 * server, wired LAN, Bluetooth) it offers, with their credentials. parse fills everything from one
 * string of at least 34 fields. Each on/off flag decides whether its dependent fields are read, so
 * dependent fields under a false flag keep whatever an earlier call left there.
 * MobileCreateHotspotInfo and setGameZoneDevice overwrite the same state for two other connection
 * modes, and all three load addresses through parseIP. release drops the strings and the address
 * list.
 */
package com.belbevo.Connection;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Wifi.AIWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ConnectionQRCode {
	/**
	 * Static, so it affects every instance; when true, parse logs a labeled dump of all parsed
	 * fields, passwords and pincode included.
	 */
	public static boolean SHOW_QRCODE_DETAIL = false;
	/** 是否以行動裝置當作hotspot server */
	public boolean isMobileCreateHotspot = false;
	/**
	 * Both hotspot defaults are overwritten by every parse: the SSID from the port and pincode
	 * fields, the password with the whole pincode.
	 */
	public String hotSpot_SSID = "belbevo_hotspot";
	public String hotSpot_password = "12345678";
	/** 裝置型別 **/
	public final static int DEVICE_TYPE_NOT_DEFINED = 0;
	public final static int DEVICE_TYPE_NOTEBOOK = 1;
	public final static int DEVICE_TYPE_DESKTOP = 2;
	/**
	 * Read from field 0; empty or non-numeric text gives 0.
	 */
	public int deviceType = DEVICE_TYPE_NOT_DEFINED;

	/** 作業系統**/
	public final static int OS_NOT_DEFINED = 0;
	/**
	 * osCode values read from field 1; setGameZoneDevice always stores OS_WIN7.
	 */
	public final static int OS_XP = 1;
	public final static int OS_VISTA = 2;
	public final static int OS_WIN7 = 3;
	public int osCode = OS_NOT_DEFINED;

	/** 連接通訊埠 **/
	public int connectionPort = 0;
	/**
	 * Raw field 3 text. When it has at least five characters, its fifth character also sets
	 * PlayerIndex.
	 */
	public String connectionPincode = "0";
	/** Ad Hoc **/
	// 是否可使用AdHoc
	public boolean isCanUseAdHoc = false;
	// 是否有正在使用AdHoc
	public boolean isAdHocEnabled = false;
	/**
	 * Assigned only when the ad hoc flag in field 4 is 1; otherwise the previous value stays.
	 */
	public String adHocSSID = null;
	public String adHocPassword = null;

	/** Wifi **/
	// 是否有正在使用Wifi
	public boolean isWifiConnected = false;
	public String wifiSSID = null;
	public String wifiPassword = null;
	/**
	 * 0 or one of the AIWifiManager encryption constants; the detail dump prints a name only for
	 * these four values.
	 */
	public int wifiEncryptionType = 0;

	/** Connectify **/
	// 是否有安裝Connectify
	public boolean isConnectifyInstalled = false;
	// 是否有正在使用Connectify
	public boolean isConnectifyEnabled = false;
	public String connectifySSID = null;
	public String connectifyPassword = null;
	public int connectifyEncryptionType = 0;

	/** Hotspot **/
	// 是否可使用Hotspot
	public boolean isCanUseHotspot = false;
	// 是否有正在使用Hotspot
	public boolean isHotspotEnabled = false;
	public String hotspotSSID = null;
	public String hotspotPassword = null;
	public int hotspotEncryptionType = 0;

	/** 是否有無線網卡 **/
	public boolean isHaveWirelessCard = false;

	/** IP **/
	public ArrayList<InetAddress> iplist = new ArrayList<InetAddress>();

	/** 有線網路是否能連網 **/
	public boolean isCanUseLocalLan = false;

	/** 是否可以打洞 **/
	public boolean isCanPunch = false;
	/** 打洞server **/
	public InetAddress punchServerIpAddress = null;
	/** 打洞server port **/
	public int punchServerPort = 0;
	/** 打洞用 transactionId **/
	public byte[] transactionId = null;

	/** 是否有藍芽 **/
	public boolean isCanUseBluetooth = false;
	/** 是否有正在使用藍芽 **/
	public boolean isBluetoothEnabled = false;
	/** 目前開啟的藍芽的MAC Address **/
	public String bluetoothMacAddress = null;
	/** 目前開啟的藍芽的channel **/
	public String bluetoothChannel = null;

	/** GameId **/
	public String gameIdFor360 = null;
	
	/**
	 * Digit at pincode index 4, so pincode "12345" gives 5. A shorter pincode leaves the previous
	 * value, and a non-digit there gives 0.
	 */
	public int PlayerIndex = 0;
	
	/**
	 * -1 until parse stores Tool.getQRCodeMainVersion of field 34, or of "" when that field is
	 * absent; setGameZoneDevice resets it to -1.
	 */
	public int MainVersion = -1;
	
	/**
	 * false after parse, true after setGameZoneDevice.
	 */
	public boolean BroadcastConnect = false;
    /**
     * Flags, ports and encryption types are left as they are. Because iplist ends up null, a later
     * parseIP logs an error and records no addresses.
     */
    public void release()
    {
        /** Ad Hoc **/
        adHocSSID = null;
        adHocPassword = null;
        /** Wifi **/
        wifiSSID = null;
        wifiPassword = null;
        // The list object is emptied before the field is dropped, so any other holder of the same
        // list also sees it empty.
        iplist.clear();
        iplist=null;
        punchServerIpAddress = null;
        /** 打洞用 transactionId **/
        transactionId = null;
    	/** 目前開啟的藍芽的MAC Address **/
        bluetoothMacAddress = null;
    	/** 目前開啟的藍芽的channel **/
        bluetoothChannel = null;
    }
	/**
	 * Numeric fields go through convert2Int, so malformed numbers become 0 instead of throwing; a
	 * flag is true only when its field is exactly 1. Only a null input, too few fields or an
	 * unexpected runtime error ends with an exception.
	 */
	public void parse(String input) throws Exception
	{
		if (input == null)
		{
			throw new Exception("qrcode can not be null.");
		}

		// Limit -1 keeps trailing empty fields: "a;b;" splits into 3 elements, not 2, so empty
		// trailing fields still count toward the 34.
		final String[] data = input.split(";",-1);
		// Indices 0 to 33 are then always present; field 34 is optional and checked separately
		// below.
		if (data.length < 34)
		{
			throw new Exception("qrcode format is not correct.");
		}
		
		LogManager.Debug(ConnectionQRCode.class, String.format("length:%d", data.length));

		// 設定為非broadcast連線
		BroadcastConnect = false;

		/** index 0:裝置型別 **/
		deviceType = data[0].length() > 0 ? convert2Int(data[0], 0) : DEVICE_TYPE_NOT_DEFINED;

		/** index 1:作業系統**/
		osCode = data[1].length() > 0 ? convert2Int(data[1], 0) : OS_NOT_DEFINED;

		/** index 2:連接通訊埠 **/
		connectionPort = data[2].length() > 0 ? convert2Int(data[2], 0) : 0;

		/** index 3:連接PIN CODE**/
		connectionPincode = data[3];

		if(connectionPincode.length() >= 5)
			PlayerIndex = convert2Int(connectionPincode.substring(4, 5), 0);

		/** HotSpot **/
		String hotSpot_prefix = "belbevo_";
		// SSID is "belbevo_" plus the raw port field plus the pincode characters at odd indices 1,
		// 3, 5 and 7. Port "5000" and pincode "12345678" give "belbevo_50002468".
		String hotSpot_suffix = data[2];
		for(int i=0;i< data[3].length() && i < 8  ;i++)
		{
			if(i%2 == 1)
				
				hotSpot_suffix += data[3].substring(i, i+1);
		}
        hotSpot_SSID = hotSpot_prefix + hotSpot_suffix;
		// The hotspot password is the full pincode, not only the characters used in the SSID.
		hotSpot_password = connectionPincode;
		/** Ad Hoc **/
		// 是否可使用AdHoc
		isCanUseAdHoc = (data[4].length() > 0 ? convert2Int(data[4], 0) : 0) == 1 ? true : false;
		// Fields 5 to 7 are read only under this flag; when it is false, isAdHocEnabled and the
		// credentials keep their earlier values.
		if (isCanUseAdHoc) {
			// 是否有正在使用AdHoc
			isAdHocEnabled = (data[5].length() > 0 ? convert2Int(data[5], 0)
					: 0) == 1 ? true : false;
			adHocSSID = data[6];
			adHocPassword = data[7];
		}

		/** Wifi **/
		// 是否有正在使用Wifi
		isWifiConnected = (data[8].length() > 0 ? convert2Int(data[8], 0) : 0) == 1 ? true
				: false;
		// Fields 9 to 11 are read only when field 8 is 1.
		if (isWifiConnected) {
			wifiSSID = data[9];
			wifiPassword = data[10];
			wifiEncryptionType = (data[11].length() > 0 ? convert2Int(data[11],
					0) : 0);
		}

		/** Connectify **/
		// 是否有安裝Connectify
		isConnectifyInstalled = (data[12].length() > 0 ? convert2Int(data[12],
				0) : 0) == 1 ? true : false;
		// Connectify credentials need both flags. If not installed, isConnectifyEnabled itself is
		// not reassigned and may hold an old value.
		if (isConnectifyInstalled) {
			// 是否有正在使用Connectify
			isConnectifyEnabled = (data[13].length() > 0 ? convert2Int(data[13],
					0) : 0) == 1 ? true : false;
			if (isConnectifyEnabled) {
				connectifySSID = data[14];
				connectifyPassword = data[15];
				connectifyEncryptionType = (data[16].length() > 0 ? convert2Int(
						data[16], 0) : 0);
			}
		}

		/** Hotspot **/
		// 是否可使用Hotspot
		isCanUseHotspot = (data[17].length() > 0 ? convert2Int(data[17], 0) : 0) == 1 ? true
				: false;
		// Same nesting as Connectify: fields 19 to 21 need both field 17 and field 18 to be 1.
		if (isCanUseHotspot) {
			// 是否有正在使用Hotspot
			isHotspotEnabled = (data[18].length() > 0 ? convert2Int(data[18], 0)
					: 0) == 1 ? true : false;
			if (isHotspotEnabled) {
				hotspotSSID = data[19];
				hotspotPassword = data[20];
				hotspotEncryptionType = (data[21].length() > 0 ? convert2Int(
						data[21], 0) : 0);
			}
		}

		/** 是否有無線網卡 **/
		isHaveWirelessCard = (data[22].length() > 0 ? convert2Int(data[22], 0)
				: 0) == 1 ? true : false;

		/** IP **/
		parseIP(data[23]);
		/** 有線網路是否能連網 **/
		isCanUseLocalLan = (data[24].length() > 0 ? convert2Int(data[24], 0)
				: 0) == 1 ? true : false;

		/** 是否可以打洞 **/
		isCanPunch = (data[25].length() > 0 ? convert2Int(data[25], 0) : 0) == 1 ? true
				: false;

		/** 打洞資訊IP+Port+ID **/
		if (isCanPunch) {
			// Any empty punch field turns punching off and skips the block, so the server address,
			// port and ID are not reassigned.
			if (data[26].length() <= 0 || data[27].length() <= 0 || data[28].length() <= 0)
			{
				LogManager.Debug(ConnectionQRCode.class, "Punch ip or port or id length <= 0 --> set isCanPunch = false");
				isCanPunch = false;
			}
			else
			{
				/** 打洞server **/
				try {
					// A host name may trigger a blocking DNS lookup. If resolution fails, punching
					// is turned off.
					punchServerIpAddress = InetAddress.getByName(data[26]);
				} catch (UnknownHostException e) {
					// Only the flag is cleared; the port and transaction ID below are still
					// parsed.
					e.printStackTrace();
					isCanPunch = false;
				}
	
				/** 打洞server port **/
				punchServerPort = (data[27].length() > 0 ? convert2Int(data[27], 0)
						: 0);
	
				/** 打洞用 transactionId **/
				if (data[28].length() > 0) {
					// Field 28 holds up to two comma-separated integers. Each is turned into 4
					// bytes by Tool.intToByteArray and copied into bytes 0–3 and 4–7 of an 8-byte
					// ID. With a single value, such as "7", bytes 4–7 stay zero; extra values
					// after the second are ignored.
					final String[] d = data[28].split(",",-1);
					transactionId = new byte[8];
					System.arraycopy(Tool.intToByteArray(
							convert2Int(d[0], 0), false), 0, transactionId,
							0, 4);
					if (d.length > 1) {
						System.arraycopy(Tool.intToByteArray(
								convert2Int(d[1], 0), false), 0, transactionId,
								4, 4);
					}
				}
			}
		}

		/** 是否有藍芽 **/
		isCanUseBluetooth = (data[29].length() > 0 ? convert2Int(data[29], 0)
				: 0) == 1 ? true : false;
		if (isCanUseBluetooth) {
			/** 是否有正在使用藍芽 **/
			isBluetoothEnabled = (data[30].length() > 0 ? convert2Int(data[30],
					0) : 0) == 1 ? true : false;
			// A channel field equal to "a", in either case, is stored as an empty string; any
			// other text is kept as is.
			if (isBluetoothEnabled) {
				/** 目前開啟的藍芽的MAC Address **/
				bluetoothMacAddress = data[31];
				/** 目前開啟的藍芽的channel **/
				bluetoothChannel = data[32].equalsIgnoreCase("a")?"":data[32];
			}
		}
		

		
		/** GameId **/
		if (data.length > 34)
			gameIdFor360 = data[33];
		
		/** MainVersion **/
		String sVersion = "";
		// With exactly 34 fields the version string stays empty and is still passed to
		// Tool.getQRCodeMainVersion.
		if (data.length >= 35)
			sVersion = data[34];
		MainVersion = Tool.getQRCodeMainVersion(sVersion);
		
		// Each switch adds a line only for the values it lists. A deviceType such as the STB code,
		// or an unknown encryption type, produces no line.
		if (SHOW_QRCODE_DETAIL)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("QRCode detail : \n{\n");
			//deviceType
			switch (deviceType) {
			case DEVICE_TYPE_NOT_DEFINED:
				sb.append(String.format("\u88DD\u7F6E\u985E\u578B:%s\n", "\u672A\u5B9A\u7FA9"));
				break;
			case DEVICE_TYPE_NOTEBOOK:
				sb.append(String.format("\u88DD\u7F6E\u985E\u578B:%s\n", "\u7B46\u8A18\u578B\u96FB\u8166"));
				break;
			case DEVICE_TYPE_DESKTOP:
				sb.append(String.format("\u88DD\u7F6E\u985E\u578B:%s\n", "\u684C\u4E0A\u578B\u96FB\u8166"));
				break;
			}
			//osCode
			switch (osCode) {
			case OS_NOT_DEFINED:
				sb.append(String.format("\u4F5C\u696D\u7CFB\u7D71:%s\n", "\u672A\u5B9A\u7FA9"));
				break;
			case OS_XP:
				sb.append(String.format("\u4F5C\u696D\u7CFB\u7D71:%s\n", "Windows Xp"));
				break;
			case OS_VISTA:
				sb.append(String.format("\u4F5C\u696D\u7CFB\u7D71:%s\n", "Vista"));
				break;
			case OS_WIN7:
				sb.append(String.format("\u4F5C\u696D\u7CFB\u7D71:%s\n", "Windows 7"));
				break;
			}
			// connectionPort
			sb.append(String.format("\u9023\u63A5\u901A\u8A0A\u57E0:%d\n",connectionPort));
			// connectionPincode
			sb.append(String.format("Pincode:%s\n",connectionPincode));
			// isCanUseAdHoc
			sb.append(String.format("\u662F\u5426\u53EF\u4F7F\u7528AdHoc:%s\n",isCanUseAdHoc));
			// isAdHocEnabled
			sb.append(String.format("\u662F\u5426\u5DF2\u958B\u555FAdHoc:%s\n",isAdHocEnabled));
			// adHocSSID
			sb.append(String.format("\u5DF2\u958B\u555F\u7684AdHoc SSID:%s\n",adHocSSID));
			// adHocPassword
			sb.append(String.format("\u5DF2\u958B\u555F\u7684AdHoc Password:%s\n",adHocPassword));
			// wifiSSID
			sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi SSID:%s\n",wifiSSID));
			// isWifiConnected
			sb.append(String.format("\u662F\u5426\u4EE5\u9023\u63A5Wifi:%s\n",isWifiConnected));
			// wifiPassword
			sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi Password:%s\n",wifiPassword));
			// wifiEncryptionType
			switch (wifiEncryptionType) {
			case 0:
				sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u672A\u5BE6\u4F5C"));
				break;
			case AIWifiManager.ENCRYPTION_WEP:
				sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WEP"));
				break;
			case AIWifiManager.ENCRYPTION_WPA:
				sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WPA"));
				break;
			case AIWifiManager.ENCRYPTION_NONE:
				sb.append(String.format("\u5DF2\u9023\u63A5\u7684Wifi \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u7121\u52A0\u5BC6"));
				break;
			}
			// isConnectifyInstalled
			sb.append(String.format("\u662F\u5426\u5DF2\u5B89\u88DDConnectify:%s\n", isConnectifyInstalled));
			// isConnectifyEnabled
			sb.append(String.format("\u662F\u5426\u5DF2\u958B\u555FConnectify:%s\n", isConnectifyEnabled));
			// connectifySSID
			sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify SSID:%s\n", connectifySSID));
			// connectifyPassword
			sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify Password:%s\n", connectifyPassword));
			// connectifyEncryptionType
			switch (connectifyEncryptionType) {
			case 0:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u672A\u5BE6\u4F5C"));
				break;
			case AIWifiManager.ENCRYPTION_WEP:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WEP"));
				break;
			case AIWifiManager.ENCRYPTION_WPA:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WPA"));
				break;
			case AIWifiManager.ENCRYPTION_NONE:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Connectify \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u7121\u52A0\u5BC6"));
				break;
			}
			// isCanUseHotspot
			sb.append(String.format("\u662F\u5426\u53EF\u4F7F\u7528Hotspot:%s\n", isCanUseHotspot));
			// isHotspotEnabled
			sb.append(String.format("\u662F\u5426\u5DF2\u958B\u555FHotspot:%s\n", isHotspotEnabled));
			// hotspotSSID
			sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot SSID:%s\n", hotspotSSID));
			// hotspotPassword
			sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot Password:%s\n", hotspotPassword));
			// hotspotEncryptionType
			switch (hotspotEncryptionType) {
			case 0:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u672A\u5BE6\u4F5C"));
				break;
			case AIWifiManager.ENCRYPTION_WEP:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WEP"));
				break;
			case AIWifiManager.ENCRYPTION_WPA:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot \u52A0\u5BC6\u65B9\u5F0F:%s\n", "WPA"));
				break;
			case AIWifiManager.ENCRYPTION_NONE:
				sb.append(String.format("\u5DF2\u958B\u555F\u7684Hotspot \u52A0\u5BC6\u65B9\u5F0F:%s\n", "\u7121\u52A0\u5BC6"));
				break;
			}
			// isHaveWirelessCard
			sb.append(String.format("\u662F\u5426\u6709\u7121\u7DDA\u7DB2\u5361:%s\n", isHaveWirelessCard));
			// IP list
			sb.append(String.format("ip list {\n"));
			for (int i = 0; i < iplist.size(); i++)
			{
				// getHostName may perform a reverse DNS lookup for addresses given as literals.
				sb.append(String.format("%s\n",iplist.get(i).getHostName()));
			}
			sb.append(String.format("}\n"));
			// isCanUseLocalLan
			sb.append(String.format("\u6709\u7DDA\u7DB2\u8DEF\u662F\u5426\u80FD\u9023\u7DB2:%s\n", isCanUseLocalLan));
			// isCanPunch
			sb.append(String.format("\u662F\u5426\u53EF\u4EE5\u6253\u6D1E:%s\n", isCanPunch));
			// punchServerIpAddress
			sb.append(String.format("\u6253\u6D1Eserver:%s\n", punchServerIpAddress != null ? punchServerIpAddress.getHostName() : null));
			// punchServerPort
			sb.append(String.format("\u6253\u6D1Eserver port:%s\n", punchServerPort));
			// transactionId
			sb.append(String.format("transactionId:%s\n", data[28]));
			// isCanUseBluetooth
			sb.append(String.format("\u662F\u5426\u6709\u85CD\u82BD:%s\n", isCanUseBluetooth));
			// isBluetoothEnabled
			sb.append(String.format("\u662F\u5426\u5DF2\u958B\u555F\u85CD\u82BD:%s\n", isBluetoothEnabled));
			// bluetoothMacAddress
			sb.append(String.format("\u5DF2\u958B\u555F\u85CD\u82BDMAC:%s\n", bluetoothMacAddress));
			// bluetoothChannel
			sb.append(String.format("\u5DF2\u958B\u555F\u85CD\u82BDPincode:%s\n", bluetoothChannel));
			//HotSpot_SSID
			sb.append(String.format("HotSpot Suffix:%s\n", hotSpot_SSID));
			//HotSpot_password
			sb.append(String.format("HotSpot pawwrod:%s\n", hotSpot_password));
			sb.append("}");
			LogManager.Debug(ConnectionQRCode.class, "sb:" + sb.toString());
		}
	}

	/**
	 * Rebuilds iplist from a '|'-separated list. Empty entries and entries that fail to resolve are
	 * skipped. Null or empty input leaves the list empty.
	 */
	void parseIP(String sIPs)
	{
		// Clearing comes before the empty-input check, so null or empty input still wipes
		// addresses from an earlier call.
		if (iplist != null)
		{
			iplist.clear();
		}
		if (sIPs == null || sIPs.length() <= 0)
		{
			return;
		}
		// Reached only when iplist was set to null, as release does.
		if (iplist == null)
		{
			LogManager.ErrorLog(getClass(), "ConnectionQRCode::parseIP , iplist == null");
			return;
		}
		final String[] ips = sIPs.split("\\|", -1);
		for (int i = 0; i < ips.length; i++) {
			// An empty entry would resolve to the loopback address.
			if (ips[i].length() == 0)
				continue;
			try {
				// A host name may block on a DNS lookup; literal addresses are parsed without one.
				iplist.add(InetAddress.getByName(ips[i]));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used when the mobile device creates the hotspot. Every other path is switched off and its
	 * credentials are cleared, leaving only the client addresses from sClientIPs. Port, pincode,
	 * hotSpot_SSID, hotSpot_password, device, OS, game ID, PlayerIndex, MainVersion and
	 * BroadcastConnect are not changed.
	 */
	public void MobileCreateHotspotInfo(String sClientIPs)
	{
		isMobileCreateHotspot = true;
		/** Ad Hoc **/
		// 是否可使用AdHoc
		isCanUseAdHoc = false;
		isAdHocEnabled = false;
		adHocSSID = null;
		adHocPassword = null;
		/** Wifi **/
		// 是否有正在使用Wifi
		isWifiConnected = false;
		wifiSSID = null;
		wifiPassword = null;
		wifiEncryptionType = 0;
		/** Connectify **/
		isConnectifyInstalled = false;
		isConnectifyEnabled = false;
		connectifySSID = null;
		connectifyPassword = null;
		connectifyEncryptionType = 0;
		/** Hotspot **/
		isCanUseHotspot = false;
		isHotspotEnabled = false;
		hotspotSSID = null;
		hotspotPassword = null;
		hotspotEncryptionType = 0;
		/** 是否有無線網卡 **/
		isHaveWirelessCard = false;
		/** IP **/
		parseIP(sClientIPs);
		/** 有線網路是否能連網 **/
		isCanUseLocalLan = false;
		/** 是否可以打洞 **/
		isCanPunch = false;
		/** 打洞server **/
		punchServerIpAddress = null;
		/** 打洞server port **/
		punchServerPort = 0;
		/** 打洞用 transactionId **/
		transactionId = null;
		/** 是否有藍芽 **/
		isCanUseBluetooth = false;
		/** 是否有正在使用藍芽 **/
		isBluetoothEnabled = false;
		/** 目前開啟的藍芽的MAC Address **/
		bluetoothMacAddress = null;
		/** 目前開啟的藍芽的channel **/
		bluetoothChannel = null;
	}

	/**
	 * Integer.valueOf either yields the number or throws; any exception returns iDefault. So
	 * "12a", " 5" (no trimming), null and out-of-range text such as "99999999999" all give the
	 * default.
	 */
	private int convert2Int(String sField, int iDefault)
	{
		int iRtn = iDefault;
		try{
			iRtn = Integer.valueOf(sField);
		}catch (Exception e) {}
		return iRtn;
	}
	
	/**
	 * Sets up a peer found by broadcast. Bluetooth, Connectify, hotspot, punching, game ID,
	 * PlayerIndex and MainVersion are reset, and the wired LAN is marked usable. The addresses
	 * come from sIPs and the port from iPort. Ad hoc, Wi-Fi, isMobileCreateHotspot and the
	 * hotSpot_ fields are not touched.
	 */
	public void setGameZoneDevice(String sIPs , int iPort)
	{/** 是否有藍芽 **/
		isCanUseBluetooth = false;
		/** 是否有正在使用藍芽 **/
		isBluetoothEnabled = false;
		/** 目前開啟的藍芽的MAC Address **/
		bluetoothMacAddress = null;
		/** 目前開啟的藍芽的channel **/
		bluetoothChannel = null;
		
		//set false
		isConnectifyInstalled = false;
		isConnectifyEnabled = false;
		connectifySSID = null;
		connectifyPassword = null;
		connectifyEncryptionType = 0;
		/** Hotspot **/
		isCanUseHotspot = false;
		isHotspotEnabled = false;
		hotspotSSID = null;
		hotspotPassword = null;
		hotspotEncryptionType = 0;
		/** 是否有無線網卡 **/
		isHaveWirelessCard = false;
		/** 有線網路是否能連網 **/
		isCanUseLocalLan = true;
		/** 是否可以打洞 **/
		isCanPunch = false;
		/** 打洞server **/
		punchServerIpAddress = null;
		/** 打洞server port **/
		punchServerPort = 0;
		/** 打洞用 transactionId **/
		transactionId = null;
		
		/** GameId **/
		gameIdFor360 = null;
		
		// Set explicitly because the "0000" pincode assigned below is too short to supply
		// PlayerIndex.
		PlayerIndex = 0;
		MainVersion = -1;
		/** IP **/
		parseIP(sIPs);
		connectionPort = iPort;
		
		BroadcastConnect = true;
		
		// The detail dump names notebooks and desktops only, so it prints no device line for an STB.
		deviceType = Tool.DEVICE_TYPE_STB;
		// OS and pincode are fixed values here, not read from the peer.
		osCode = OS_WIN7;
		//write default pin
		connectionPincode = "0000";
	}
}
