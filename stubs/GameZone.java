/*
 * Stand-in for the GameZone, the TV/PC program that the phone app controls (a game's server,
 * which this project does not build). It is a plain program written from the phone's own code and
 * speaks exactly what that code sends and expects, so the app's jobs can run on one machine:
 *
 *   discovery      Framework/Broadcast.java           UDP 11746, 12-byte header, masked lobby text
 *   echo probe     Protocol/EchoProtocol.java         "e8Cq" + 4 bytes, sent back unchanged
 *   reliable UDP   Protocol/VirtualTcpProtocol.java   handshake, numbered data, acks, resends
 *   frames         Protocol/AiwiProtocol.java         14-byte header, one command per frame
 *
 * All numbers on the wire are little-endian, as the phone writes them (native order) and reads
 * them. The stand-in binds to 127.0.0.1 only and sends to 127.0.0.1 only.
 *
 * Run:  java stubs/GameZone.java [--name NAME] [--id ID] [--port N] [--discovery-port N]
 *                               [--refuse CODE] [--pin PIN] [--webapi URL] [--wifi SSID:PASSWORD]
 * Each message from the phone is printed on one line ("<<"); what the stand-in sends is printed
 * with ">>" and its own notes with "--". Commands are read from standard input: type "help".
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameZone
{
    // Discovery (Broadcast.java): header is protocol id, command id, payload size.
    static final int BROADCAST_PROTOCOL_ID = 1570509882;
    static final int PB_PHONE_BROADCAST = 0, PB_LOBBY_INFO = 1, PB_LOBBY_CLOSE = 2;
    static final int PB_QUERY_LOBBY_CONNECTION_INFO = 3, PB_REPLY_LOBBY_CONNECTION_INFO = 4;

    // Echo probe (EchoProtocol.java).
    static final byte[] ECHO_ID = "e8Cq".getBytes(StandardCharsets.US_ASCII);

    // Reliable UDP (VirtualTcpProtocol.java). Header: protocol id 4, the phone's verify code 10,
    // server code 4, command 1, flag 1. Reliable data then carries its serial number (SN) 4.
    static final int VT_PROTOCOL_ID = 0x4983A06F, VT_HEADER = 20;
    static final int VT_REQUEST_CONN = 0x0A, VT_CONN_RESPONSE = 0x0B, VT_CONN_OK = 0x0C;
    static final int VT_UDP_DATA = 0x0D, VT_RELIABLE_DATA = 0x0E;
    static final int VT_EXCEPTION_DISCONN = 0x0F, VT_EXCEPTION_REJECT = 0x10;
    static final int VT_FLAG_ACK = 0x01, VT_FLAG_DISCONNECT = 0x02;
    static final int SN_MAX = 1234567890;           // serial numbers wrap here
    static final int ACK_WINDOW = 16;               // the phone drops data more than 16 SNs ahead
    static final int MAX_DATA = 65535 - 20 - 20 - 8; // the largest payload the phone announces
    static final int CHUNK = 8192;                  // our reliable payload size per datagram

    // Frames (AiwiProtocol.java). Header: 0x83, session id 4, timestamp 4, command 1, length 4.
    static final byte AIWI_ID = (byte)0x83;
    static final int AIWI_HEADER = 14;
    static final int KEEP_ALIVE_ACK = 0x01, REQUEST_CONNECTION = 0x02, RESPONSE_CONNECTION = 0x03;
    static final int CONFIRM_CONNECTION = 0x04, QUERY_PHONE_INFO = 0x05, END_QUERY_PHONE_INFO = 0x06;
    static final int REPLY_PHONE_INFO = 0x07, QUERY_CONSOLE_INFO = 0x08, END_QUERY_CONSOLE_INFO = 0x09;
    static final int REPLY_CONSOLE_INFO = 0x0A, SESSION_ESTABLISHED = 0x0B, SET_SENSOR = 0x0C;
    static final int SET_VIBRATION = 0x0D, PLAY_SOUND = 0x0E, SET_TOUCH = 0x10, LOAD_MODULE = 0x11;
    static final int SEND_MODULE_FILE = 0x12, CONSOLE_QUIT_GAME = 0x13, CONSOLE_CLOSE = 0x14;
    static final int REQUEST_MODULE_FILE = 0x15, LOAD_MODULE_RESULT = 0x16, SEND_KEY = 0x17;
    static final int SEND_TOUCH = 0x18, SEND_SENSOR = 0x19, PHONE_STATUS_CHANGE = 0x1A;
    static final int SEND_TEXT = 0x1F, SET_VIEW = 0x20, SET_VIEW_RESULT = 0x21, LAYOUT_CHANGED = 0x22;
    static final int QUERY_CURRENT_LAYOUT = 0x23, SEND_CURRENT_LAYOUT = 0x24, POP_TEXT_INPUT = 0x25;
    static final int REPLY_TEXT_INPUT = 0x26, CLOSE_TEXT_INPUT = 0x27, MSG_NOTIFY = 0x2D;
    static final int SET_SENSOR_RAW = 0x2E, SEND_SENSOR_RAW = 0x2F;
    // Frame names for the log, indexed by command code.
    static final String[] FRAME_NAMES = {"", "KEEP_ALIVE_ACK", "REQUEST_CONNECTION",
        "RESPONSE_CONNECTION", "CONFIRM_CONNECTION", "QUERY_PHONE_INFO", "END_QUERY_PHONE_INFO",
        "REPLY_PHONE_INFO", "QUERY_CONSOLE_INFO", "END_QUERY_CONSOLE_INFO", "REPLY_CONSOLE_INFO",
        "SESSION_ESTABLISHED", "SET_SENSOR", "SET_VIBRATION", "PLAY_SOUND", "VIBRATION_WITH_SOUND",
        "SET_TOUCH", "LOAD_MODULE", "SEND_MODULE_FILE", "CONSOLE_QUIT_GAME", "CONSOLE_CLOSE",
        "REQUEST_MODULE_FILE", "LOAD_MODULE_RESULT", "SEND_KEY", "SEND_TOUCH", "SEND_SENSOR",
        "PHONE_STATUS_CHANGE", "PHONE_QUIT_GAME", "PHONE_CLOSE", "RECOVER_SESSION_REQUEST",
        "RESPONSE_SESSION_RECOVERY", "SEND_TEXT", "SET_VIEW", "SET_VIEW_RESULT", "LAYOUT_CHANGED",
        "QUERY_CURRENT_LAYOUT", "SEND_CURRENT_LAYOUT", "POP_TEXT_INPUT", "REPLY_TEXT_INPUT",
        "CLOSE_TEXT_INPUT", "", "", "", "", "", "MSG_NOTIFY", "SET_SENSOR_RAW", "SEND_SENSOR_RAW"};
    static final String[] TOUCH_PHASES = {"ENDED", "BEGIN", "MOVE"};
    static final String[] SENSOR_NAMES = {"acc", "gyro", "mr"};

    // The phone code gives the return codes 1 to 5 no names. 2 and 5 send the user to the
    // download page; on 1 Root asks for the PIN again, so a wrong PIN is answered with 1.
    static final int CODE_WRONG_PIN = 1;
    static final long SILENCE_LIMIT_MS = 30000;     // the phone sends a keep-alive every second

    static final Object LOCK = new Object();        // guards everything below
    static final SecureRandom RANDOM = new SecureRandom();
    static InetAddress _loopback;
    static DatagramSocket _sessionSocket, _discoverySocket;
    static String _sName = "GameZone", _sId = "1", _sPin = null, _sWebApi = null, _sWifi = null;
    static int _iPort = 11747, _iDiscoveryPort = 11746, _iRefuse = 0;
    static boolean _bMute = false, _bQuit = false;
    static Phone _phone = null;                     // the one phone session
    static Set<Integer> _discoveryPorts = new HashSet<>();  // phones that searched for us
    static Path _moduleFolder = null;               // the last module offered with "module"
    static int _iModuleId = 1, _iModuleVersion = 1, _iInputId = 0;
    static byte _bModuleLang = 0;
    static Map<String, String> _login = new HashMap<>();    // fields of the phone's last CMD:LOGIN
    static Map<String, Integer> _items = new HashMap<>();   // item name -> item id, for "buy"
    static int _iTradeId = 0;

    /** One connected phone: the reliable UDP link and the frame stream on it. */
    static class Phone
    {
        int iPort;                      // the phone's UDP port on 127.0.0.1
        byte[] verifyCode;              // repeated in every packet, or the phone ignores it
        int iServerCode = RANDOM.nextInt();
        int iWriteSN = RANDOM.nextInt(100000);  // last SN we used; the phone expects the next
        int iReadSN;                    // last SN taken in order from the phone
        int iSessionId = 0;
        boolean bConnected = false;
        long lStart = System.currentTimeMillis(), lHeard = lStart;
        Map<Integer, byte[]> early = new HashMap<>();       // data that came ahead of its turn
        byte[] stream = new byte[0];                         // reliable bytes not yet framed
        LinkedHashMap<Integer, Outgoing> unacked = new LinkedHashMap<>();  // in SN order

        Phone(int iPort, byte[] verifyCode, int iClientSN)
        {
            this.iPort = iPort;
            this.verifyCode = verifyCode;
            // The phone numbers its first reliable packet one above the SN in its request.
            this.iReadSN = iClientSN;
        }
    }

    /** A numbered packet kept until the phone acks it. */
    static class Outgoing
    {
        byte[] packet;
        boolean bSent = false;      // sent once; later sends are resends
    }

    // *********************************************************************************************
    // Start and commands
    // *********************************************************************************************

    /** Commands read from standard input: name, then the rest of the line as its argument. */
    static final Map<String, Consumer<String>> COMMANDS = new LinkedHashMap<>();
    static
    {
        COMMANDS.put("close", a -> sendFrame(CONSOLE_CLOSE, new byte[0]));
        COMMANDS.put("quitgame", a -> sendFrame(CONSOLE_QUIT_GAME, new byte[0]));
        COMMANDS.put("notify", a -> sendNotify(a.replace("\\t", "\t")));
        COMMANDS.put("charge", a -> sendNotify(chargeText("CMD:CHARGE", a)));
        COMMANDS.put("tvcharge", a -> sendNotify(chargeText("CMD:TV_CHARGE", a)));
        COMMANDS.put("buy", GameZone::buyItem);
        COMMANDS.put("module", GameZone::offerModule);
        COMMANDS.put("view", a ->
        {
            // view <viewId> [sceneId] [sub]: bits 0-12 are the view, bit 13 marks a sub view.
            String[] s = a.split("\\s+");
            int iView = Integer.parseInt(s[0]) | (s.length > 2 && s[2].equals("sub") ? 1 << 13 : 0);
            short shScene = s.length > 1 ? Short.parseShort(s[1]) : 0;
            sendFrame(SET_VIEW, le(8).putInt(_iModuleId).putShort(shScene).putShort((short)iView).array());
        });
        COMMANDS.put("touch", a ->
        {
            // touch on|off [sensitivity]
            String[] s = a.split("\\s+");
            short shSensitivity = s.length > 1 ? Short.parseShort(s[1]) : 0;
            sendFrame(SET_TOUCH, le(3).put((byte)(s[0].equals("on") ? 1 : 0)).putShort(shSensitivity).array());
        });
        COMMANDS.put("sensor", a ->
        {
            // sensor <frequency> [raw]: all three sensors (bits 0-2), one reading per packet.
            String[] s = a.split("\\s+");
            int iCommand = s.length > 1 && s[1].equals("raw") ? SET_SENSOR_RAW : SET_SENSOR;
            sendFrame(iCommand, le(4).putShort(Short.parseShort(s[0])).put((byte)7).put((byte)1).array());
        });
        COMMANDS.put("vibrate", a -> sendFrame(SET_VIBRATION, le(2).putShort(Short.parseShort(a.trim())).array()));
        COMMANDS.put("sound", a ->
        {
            // The sound file is named inside the module last offered.
            byte[] name = a.trim().getBytes(StandardCharsets.UTF_8);
            sendFrame(PLAY_SOUND, le(9 + name.length).putInt(_iModuleId).putInt(_iModuleVersion)
                    .put(_bModuleLang).put(name).array());
        });
        COMMANDS.put("textinput", a ->
        {
            // textinput [type]: the frame carries only a type byte and a new input id.
            byte bType = a.isBlank() ? 0 : Byte.parseByte(a.trim());
            sendFrame(POP_TEXT_INPUT, le(5).put(bType).putInt(++_iInputId).array());
        });
        COMMANDS.put("closetext", a -> sendFrame(CLOSE_TEXT_INPUT, le(4).putInt(_iInputId).array()));
        COMMANDS.put("layout", a -> sendFrame(QUERY_CURRENT_LAYOUT, new byte[0]));
        COMMANDS.put("mute", a -> _bMute = true);
        COMMANDS.put("unmute", a -> _bMute = false);
        COMMANDS.put("drop", a -> dropPhone());
        COMMANDS.put("quit", a -> _bQuit = true);
        COMMANDS.put("help", a -> log("-- commands: close, quitgame, notify <text, \\t for tab>,"
                + " charge [old] [price,price,price] [rate], tvcharge [price,price,price] [rate],"
                + " buy <fee> <item name>,"
                + " module <folder> [id] [version] [lang], view <id> [scene] [sub], touch on|off"
                + " [sensitivity], sensor <frequency> [raw], vibrate <ms>, sound <file>,"
                + " textinput [type], closetext, layout, mute, unmute, drop, quit"));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length % 2 != 0)
            usage();
        for (int i = 0; i < args.length; i += 2)
        {
            String v = args[i + 1];
            switch (args[i])
            {
                case "--name": _sName = v; break;
                case "--id": _sId = v; break;
                case "--port": _iPort = Integer.parseInt(v); break;
                case "--discovery-port": _iDiscoveryPort = Integer.parseInt(v); break;
                case "--refuse": _iRefuse = Integer.parseInt(v); break;
                case "--pin": _sPin = v; break;
                case "--webapi": _sWebApi = v; break;
                case "--wifi": _sWifi = v; break;
                default: usage();
            }
        }
        _loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        _sessionSocket = new DatagramSocket(new InetSocketAddress(_loopback, _iPort));
        _iPort = _sessionSocket.getLocalPort();
        new Thread(() -> receiveLoop(_sessionSocket, false)).start();
        if (_iDiscoveryPort > 0)
        {
            _discoverySocket = new DatagramSocket(new InetSocketAddress(_loopback, _iDiscoveryPort));
            new Thread(() -> receiveLoop(_discoverySocket, true)).start();
        }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(GameZone::tick, 1, 1, TimeUnit.SECONDS);
        // On quit or on a stop signal the phone is told, as a closing GameZone would.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            synchronized (LOCK)
            {
                _bMute = false;
                dropPhone();
                for (int iPort : _discoveryPorts)
                    sendDiscovery(PB_LOBBY_CLOSE, _sId.getBytes(StandardCharsets.UTF_8), iPort);
            }
        }));

        log("-- GameZone stand-in \"%s\" (ID %s) on 127.0.0.1:%d, discovery on %s", _sName, _sId,
                _iPort, _iDiscoveryPort > 0 ? "127.0.0.1:" + _iDiscoveryPort : "off");
        log("-- QR: " + qrText());
        log("-- type \"help\" for commands");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String sLine;
        while ((sLine = in.readLine()) != null)
        {
            String[] parts = sLine.trim().split("\\s+", 2);
            Consumer<String> command = COMMANDS.get(parts[0]);
            if (command == null)
            {
                if (!parts[0].isEmpty())
                    log("-- unknown command \"%s\" (try help)", parts[0]);
                continue;
            }
            synchronized (LOCK)
            {
                try
                {
                    command.accept(parts.length > 1 ? parts[1] : "");
                }
                catch (RuntimeException e)
                {
                    log("-- %s failed: %s", parts[0], e);
                }
            }
            if (_bQuit)
                System.exit(0);
        }
        log("-- standard input closed; still serving until stopped");
    }

    static void usage()
    {
        System.err.println("usage: java stubs/GameZone.java [--name NAME] [--id ID] [--port N]"
                + " [--discovery-port N (0 = off)] [--refuse CODE] [--pin PIN] [--webapi URL] [--wifi SSID:PASSWORD]");
        System.exit(2);
    }

    /**
     * The text of the connection QR code, in the field order of ConnectionQRCode.parse: device
     * type 3 (set-top box, as for a broadcast-found GameZone), OS 3, port, PIN, the IP list at
     * index 23, wired LAN at 24 and main version at 34; with --wifi also the Wi-Fi it is on (index
     * 8 on, 9 SSID, 10 password, 11 encryption 2 = WPA); every other option off. The app adds ";a"
     * itself after scanning.
     */
    static String qrText()
    {
        String[] fields = new String[35];
        Arrays.fill(fields, "");
        fields[0] = fields[1] = "3";
        fields[2] = String.valueOf(_iPort);
        fields[3] = _sPin != null ? _sPin : "0000";
        fields[23] = "127.0.0.1";
        fields[24] = fields[34] = "1";
        if (_sWifi != null)
        {
            fields[8] = "1";
            fields[9] = _sWifi.substring(0, _sWifi.indexOf(':'));
            fields[10] = _sWifi.substring(_sWifi.indexOf(':') + 1);
            fields[11] = "2";
        }
        return String.join(";", fields);
    }

    static void receiveLoop(DatagramSocket socket, boolean bDiscovery)
    {
        byte[] buffer = new byte[65536];
        while (true)
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(packet);
            }
            catch (IOException e)
            {
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            synchronized (LOCK)
            {
                try
                {
                    if (bDiscovery)
                        handleDiscovery(data, packet.getPort());
                    else
                        handleSession(data, packet.getPort());
                }
                catch (RuntimeException e)
                {
                    log("-- bad packet from port %d: %s", packet.getPort(), e);
                }
            }
        }
    }

    /** Once a second: resend what the phone has not acked, and drop a phone gone silent. */
    static void tick()
    {
        synchronized (LOCK)
        {
            if (_phone == null || _bMute)
                return;
            if (System.currentTimeMillis() - _phone.lHeard > SILENCE_LIMIT_MS)
            {
                log("-- phone silent for %d s: session dropped", SILENCE_LIMIT_MS / 1000);
                _phone = null;
            }
            else
                pump(true);
        }
    }

    // *********************************************************************************************
    // Discovery (Broadcast.java)
    // *********************************************************************************************

    /**
     * The phone broadcasts PB_PHONE_BROADCAST from its own socket and listens there for
     * PB_LOBBY_INFO; it then asks for the connection port with PB_QUERY_LOBBY_CONNECTION_INFO,
     * sent to the lobby's IP on port 11746.
     */
    static void handleDiscovery(byte[] data, int iPort)
    {
        if (_bMute || data.length < 12)
            return;
        ByteBuffer b = le(data);
        if (b.getInt(0) != BROADCAST_PROTOCOL_ID)
            return;
        int iCommand = b.getInt(4);
        if (iCommand == PB_PHONE_BROADCAST)
        {
            if (_discoveryPorts.add(iPort))
                log("<< PHONE_BROADCAST from port %d", iPort);
            sendDiscovery(PB_LOBBY_INFO, mask("IP:127.0.0.1\tName:" + _sName + "\tID:" + _sId), iPort);
        }
        else if (iCommand == PB_QUERY_LOBBY_CONNECTION_INFO && data.length >= 16)
        {
            // The reply starts with the phone's echo value; the port text follows, masked.
            byte[] ports = mask("P:" + _iPort);
            sendDiscovery(PB_REPLY_LOBBY_CONNECTION_INFO, le(4 + ports.length).putInt(b.getInt(12)).put(ports).array(), iPort);
        }
    }

    static void sendDiscovery(int iCommand, byte[] payload, int iPort)
    {
        if (_discoverySocket != null)
        {
            byte[] packet = le(12 + payload.length).putInt(BROADCAST_PROTOCOL_ID).putInt(iCommand)
                    .putInt(payload.length).put(payload).array();
            send(_discoverySocket, packet, iPort);
        }
    }

    /** The lobby text is masked with Broadcast.xorByteArray's value, which the phone undoes. */
    static byte[] mask(String s)
    {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= 0x4E;
        return bytes;
    }

    // *********************************************************************************************
    // Echo probe and reliable UDP (EchoProtocol.java, VirtualTcpProtocol.java)
    // *********************************************************************************************

    static void handleSession(byte[] data, int iPort)
    {
        Phone p = _phone;
        if (p != null && p.iPort == iPort)
            p.lHeard = System.currentTimeMillis();
        if (_bMute)
            return;
        if (data.length >= 8 && Arrays.equals(Arrays.copyOf(data, 4), ECHO_ID))
        {
            // The phone waits for its own 8 bytes to come back before it connects.
            send(_sessionSocket, data, iPort);
            return;
        }
        ByteBuffer b = le(data);
        if (data.length < VT_HEADER || b.getInt(0) != VT_PROTOCOL_ID)
            return;
        byte[] verifyCode = Arrays.copyOfRange(data, 4, 14);
        int iCommand = data[18];
        int iFlag = data[19];
        boolean bOurs = p != null && p.iPort == iPort && Arrays.equals(p.verifyCode, verifyCode);
        if (iCommand == VT_REQUEST_CONN)
        {
            if (!bOurs)
            {
                p = _phone = new Phone(iPort, verifyCode, b.getInt(20));
                log("<< REQUEST_CONN from port %d", iPort);
            }
            // Answered each time: the phone repeats the request every 500 ms until this arrives.
            sendVt(VT_CONN_RESPONSE, 0, le(8).putInt(p.iWriteSN).putInt(MAX_DATA).array());
            return;
        }
        if (!bOurs)
        {
            // A link we do not know (say, from before a restart): tell the phone it is gone.
            if (iCommand != VT_EXCEPTION_DISCONN && iCommand != VT_EXCEPTION_REJECT)
            {
                byte[] reject = Arrays.copyOf(data, VT_HEADER);
                reject[18] = VT_EXCEPTION_REJECT;
                reject[19] = 0;
                send(_sessionSocket, reject, iPort);
            }
            return;
        }
        if (!p.bConnected)
        {
            // CONN_OK normally comes first, but any later packet proves the link too.
            p.bConnected = true;
            log("-- reliable link up");
        }
        switch (iCommand)
        {
            case VT_RELIABLE_DATA:
                handleReliable(p, b.getInt(20), Arrays.copyOfRange(data, 24, data.length), (iFlag & VT_FLAG_DISCONNECT) != 0);
                break;
            case VT_UDP_DATA:
                if ((iFlag & VT_FLAG_ACK) != 0)
                    handleAck(p, b.getInt(20), b.getShort(24));
                else
                    handleFrame(Arrays.copyOfRange(data, VT_HEADER, data.length));
                break;
            case VT_EXCEPTION_DISCONN:
            case VT_EXCEPTION_REJECT:
                log("<< EXCEPTION_%s: the phone dropped the link", iCommand == VT_EXCEPTION_DISCONN ? "DISCONN" : "REJECT");
                _phone = null;
                break;
        }
    }

    /** Reliable data is taken strictly in SN order, then parsed as a stream of frames. */
    static void handleReliable(Phone p, int iSN, byte[] payload, boolean bDisconnect)
    {
        if (bDisconnect)
        {
            // VirtualTcpProtocol.close sends an empty reliable packet with this flag, then stops.
            log("<< DISCONNECT: the phone closed the link");
            _phone = null;
            return;
        }
        int iAhead = Math.floorMod(iSN - p.iReadSN, SN_MAX);
        if (iAhead == 1)
        {
            takeStream(p, payload);
            p.iReadSN = iSN;
            byte[] next;
            while (_phone == p && (next = p.early.remove(nextSN(p.iReadSN))) != null)
            {
                takeStream(p, next);
                p.iReadSN = nextSN(p.iReadSN);
            }
        }
        else if (iAhead > 1 && iAhead <= 4 * ACK_WINDOW)
            p.early.put(iSN, payload);
        if (_phone == p)
        {
            // All SNs up to iReadSN are in: ack it with every earlier bit set.
            sendVt(VT_UDP_DATA, VT_FLAG_ACK, le(6).putInt(p.iReadSN).putShort((short)0xFFFF).array());
        }
    }

    /** Ack from the phone: its newest SN, and bit i set when SN - 1 - i also arrived. */
    static void handleAck(Phone p, int iAckSN, short shBits)
    {
        p.unacked.remove(iAckSN);
        for (int i = 0; i < ACK_WINDOW; i++)
        {
            if ((shBits >> i & 1) != 0)
                p.unacked.remove(Math.floorMod(iAckSN - 1 - i, SN_MAX));
        }
        pump(false);
    }

    /** Sends the oldest unacked packets, at most ACK_WINDOW of them: new ones, or all to resend. */
    static void pump(boolean bResend)
    {
        Iterator<Outgoing> it = _phone.unacked.values().iterator();
        for (int i = 0; i < ACK_WINDOW && it.hasNext(); i++)
        {
            Outgoing o = it.next();
            if (bResend || !o.bSent)
            {
                send(_sessionSocket, o.packet, _phone.iPort);
                o.bSent = true;
            }
        }
    }

    static int nextSN(int iSN)
    {
        return (iSN + 1) % SN_MAX;
    }

    static byte[] vtPacket(int iCommand, int iFlag, byte[] payload)
    {
        return le(VT_HEADER + payload.length).putInt(VT_PROTOCOL_ID).put(_phone.verifyCode)
                .putInt(_phone.iServerCode).put((byte)iCommand).put((byte)iFlag).put(payload).array();
    }

    static void sendVt(int iCommand, int iFlag, byte[] payload)
    {
        send(_sessionSocket, vtPacket(iCommand, iFlag, payload), _phone.iPort);
    }

    static void dropPhone()
    {
        if (_phone != null)
        {
            // The phone takes this as the GameZone leaving (onHostDisconnect).
            sendVt(VT_EXCEPTION_DISCONN, 0, new byte[0]);
            log(">> EXCEPTION_DISCONN: session dropped");
            _phone = null;
        }
    }

    // *********************************************************************************************
    // Frames (AiwiProtocol.java)
    // *********************************************************************************************

    static void takeStream(Phone p, byte[] bytes)
    {
        p.stream = concat(p.stream, bytes);
        while (_phone == p && p.stream.length >= AIWI_HEADER)
        {
            // Like the phone's reader: a header without the frame id is skipped whole.
            int iLength = p.stream[0] == AIWI_ID ? le(p.stream).getInt(10) : 0;
            if (p.stream.length < AIWI_HEADER + iLength)
                return;
            byte[] frame = Arrays.copyOf(p.stream, AIWI_HEADER + iLength);
            p.stream = Arrays.copyOfRange(p.stream, frame.length, p.stream.length);
            handleFrame(frame);
        }
    }

    /** Prints one frame from the phone, decoded, and answers it where the GameZone must. */
    static void handleFrame(byte[] frame)
    {
        if (frame.length < AIWI_HEADER || frame[0] != AIWI_ID)
        {
            log("<< invalid frame (%d bytes)", frame.length);
            return;
        }
        int iCommand = frame[9];
        byte[] d = Arrays.copyOfRange(frame, AIWI_HEADER, frame.length);
        ByteBuffer b = le(d);
        String sName = iCommand > 0 && iCommand < FRAME_NAMES.length ? FRAME_NAMES[iCommand] : "";
        switch (iCommand)
        {
            case KEEP_ALIVE_ACK:
                // Sent back at once with the phone's number; not printed (one a second).
                sendFrame(KEEP_ALIVE_ACK, le(4).putInt(b.getInt(0)).array());
                return;
            case REQUEST_CONNECTION:
                log("<< %s %s", sName, text(d, 0, d.length));
                answerConnection(text(d, 0, d.length));
                return;
            case CONFIRM_CONNECTION:
                log("<< %s result=%d", sName, d[0]);
                sendFrame(QUERY_PHONE_INFO, new byte[] {1});
                return;
            case REPLY_PHONE_INFO:
                log("<< %s %s", sName, text(d, 0, d.length));
                sendFrame(END_QUERY_PHONE_INFO, new byte[0]);
                return;
            case QUERY_CONSOLE_INFO:
                log("<< %s type=%d", sName, d[0]);
                sendFrame(REPLY_CONSOLE_INFO, ("NAME=" + _sName + ";ID=" + _sId).getBytes(StandardCharsets.UTF_8));
                return;
            case END_QUERY_CONSOLE_INFO:
                log("<< %s", sName);
                sendFrame(SESSION_ESTABLISHED, new byte[0]);
                if (_sWebApi != null)
                {
                    // Root.changeWebAPIRootURL takes the parent of NEW_URL as the new API root
                    // and OLD_URL as it is, so the phone ends with URL and URL + "api/".
                    String sUrl = (_sWebApi.endsWith("/") ? _sWebApi : _sWebApi + "/") + "api/";
                    sendNotify("CMD:SET_WEP_API_ROOT\tNEW_URL:" + sUrl + "\tOLD_URL:" + sUrl + "\tSTD:1");
                }
                return;
            case REQUEST_MODULE_FILE:
                log("<< %s module=%d version=%d lang=%d", sName, b.getInt(0), b.getInt(4), d[8]);
                sendModuleFile(b.getInt(0), b.getInt(4), d[8]);
                return;
            case LOAD_MODULE_RESULT:
                log("<< %s result=%d module=%d version=%d lang=%d", sName, d[0], b.getInt(1), b.getInt(5), d[9]);
                return;
            case SEND_KEY:
                log("<< %s %s pressed=%s", sName, place(b, 0), bits(b.getInt(8)));
                return;
            case SEND_TOUCH:
                log("<< %s %s sn=%d%s", sName, place(b, 0), b.getInt(8), touches(d));
                return;
            case SEND_SENSOR:
            case SEND_SENSOR_RAW:
                log("<< %s %s", sName, sensors(d, iCommand == SEND_SENSOR_RAW));
                return;
            case PHONE_STATUS_CHANGE:
                log("<< %s status=%d", sName, d[0]);
                return;
            case SEND_TEXT:
                log("<< %s %s key=%d text=%s", sName, place(b, 0), d[8], text(d, 9, d.length - 9));
                return;
            case SET_VIEW_RESULT:
                log("<< %s result=%d module=%d scene=%d view=%d", sName, d[0], b.getInt(1), b.getShort(5), b.getShort(7));
                return;
            case LAYOUT_CHANGED:
            case SEND_CURRENT_LAYOUT:
                log("<< %s %s", sName, place(b, 0));
                return;
            case REPLY_TEXT_INPUT:
                // PacketReplyTextInput masks the text with 0xA3.
                byte[] typed = Arrays.copyOfRange(d, 9, 9 + b.getInt(5));
                for (int i = 0; i < typed.length; i++)
                    typed[i] ^= (byte)0xA3;
                log("<< %s id=%d result=%d text=%s", sName, b.getInt(0), d[4], text(typed, 0, typed.length));
                return;
            case MSG_NOTIFY:
                String sText = text(d, 8, b.getInt(4));
                log("<< %s v%d.%d %s", sName, b.getShort(0), b.getShort(2), sText);
                if (sText.startsWith("CMD:LOGIN\t"))
                {
                    // USERID, PASSWD, USERSERVERID, TOKEN: the account the charge and buy texts name.
                    _login.clear();
                    for (String sField : sText.split("\t"))
                        _login.put(sField.substring(0, sField.indexOf(':') + 1), sField.substring(sField.indexOf(':') + 1));
                }
                return;
            default:
                log("<< %s (command 0x%02X, %d bytes)", sName, iCommand, d.length);
        }
    }

    /** RESPONSE_CONNECTION: a return code byte; on 0 the session id in the header, then info. */
    static void answerConnection(String sInfo)
    {
        String sPin = "";
        for (String sPair : sInfo.split(";"))
        {
            if (sPair.startsWith("PIN="))
                sPin = sPair.substring(4);
        }
        int iCode = _iRefuse;
        if (iCode == 0 && _sPin != null && !_sPin.equals(sPin))
        {
            log("-- wrong PIN \"%s\"", sPin);
            iCode = CODE_WRONG_PIN;
        }
        if (iCode != 0)
        {
            sendFrame(RESPONSE_CONNECTION, new byte[] {(byte)iCode});
            return;
        }
        _phone.iSessionId = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        sendFrame(RESPONSE_CONNECTION, concat(new byte[] {0}, ("NAME=" + _sName + ";ID=" + _sId).getBytes(StandardCharsets.UTF_8)));
    }

    /** MSG_NOTIFY: major version 1, minor 0, text length, UTF-8 text. */
    static void sendNotify(String sText)
    {
        byte[] text = sText.getBytes(StandardCharsets.UTF_8);
        sendFrame(MSG_NOTIFY, le(8 + text.length).putShort((short)1).putShort((short)0).putInt(text.length).put(text).array());
    }

    /**
     * charge [old] [prices] [rate] and tvcharge [prices] [rate]: a recharge text for the account of
     * the phone's last CMD:LOGIN, with three prices in RMB (default 1,5,10) and the coins one RMB
     * buys (default 100). CMD:CHARGE carries DYID and TOKEN, so the phone offers SMS, Alipay and
     * bank card; with "old" it does not, and the phone opens the Alipay page at once. The phone
     * sends its user server id, the DYID cut to an int, which is the DYID itself for the web API
     * stand-in's accounts.
     */
    static String chargeText(String sCmd, String a)
    {
        List<String> s = new ArrayList<>(Arrays.asList(a.trim().split("\\s+")));
        s.remove("");
        boolean bOld = s.remove("old");
        String sText = sCmd + "\tUSERID:" + _login.getOrDefault("USERID:", "")
                + "\tUSER_SERVER_ID:" + _login.getOrDefault("USERSERVERID:", "");
        if (sCmd.equals("CMD:CHARGE") && !bOld)
            sText += "\tDYID:" + _login.getOrDefault("USERSERVERID:", "") + "\tTOKEN:" + _login.getOrDefault("TOKEN:", "");
        return sText + "\tPRICE_LIST:" + (s.size() > 0 ? s.get(0) : "1,5,10") + "\tRATE:" + (s.size() > 1 ? s.get(1) : "100");
    }

    /**
     * buy <fee> <item name>: CMD:BUY_ITEM_RMB, one item of the game last offered with "module" for
     * the fee in RMB, to the account of the phone's last CMD:LOGIN. GAME_SERVER_URL is where the
     * lobby would tell the game of a payment; no such call comes here, as no payment is made.
     */
    static void buyItem(String a)
    {
        String[] s = a.trim().split("\\s+", 2);
        String sGame = _moduleFolder != null ? _moduleFolder.getFileName().toString() : "Game " + _iModuleId;
        sendNotify("CMD:BUY_ITEM_RMB\tTV_ID:" + _sId + "\tGAME_ID:" + String.format("A%08d", _iModuleId)
                + "\tGAME_NAME:" + sGame + "\tTRADE_ID:" + (++_iTradeId) + "\tTOTAL_FEE:" + s[0]
                + "\tITEM_ID:" + _items.computeIfAbsent(s[1], n -> _items.size() + 1) + "\tITEM_NAME:" + s[1]
                + "\tPRICE:" + s[0] + "\tQUANTITY:1\tGAME_SERVER_URL:http://127.0.0.1:" + _iPort + "/game/" + _iModuleId
                + "\tUSER_ID:" + _login.getOrDefault("USERID:", "") + "\tDYID:" + _login.getOrDefault("USERSERVERID:", "")
                + "\tTOKEN:" + _login.getOrDefault("TOKEN:", ""));
    }

    /** module <folder> [id] [version] [lang]: LOAD_MODULE; the phone asks for the files if new. */
    static void offerModule(String a)
    {
        String[] s = a.trim().split("\\s+");
        _moduleFolder = Paths.get(s[0]);
        _iModuleId = s.length > 1 ? Integer.parseInt(s[1]) : 1;
        _iModuleVersion = s.length > 2 ? Integer.parseInt(s[2]) : 1;
        _bModuleLang = s.length > 3 ? Byte.parseByte(s[3]) : 0;
        sendFrame(LOAD_MODULE, le(9).putInt(_iModuleId).putInt(_iModuleVersion).put(_bModuleLang).array());
    }

    /** SEND_MODULE_FILE: id, version, lang, result (0 = ok), then the folder as a zip. */
    static void sendModuleFile(int iModule, int iVersion, byte bLang)
    {
        byte[] zip = null;
        if (_moduleFolder != null && iModule == _iModuleId && iVersion == _iModuleVersion && bLang == _bModuleLang)
        {
            try
            {
                zip = zip(_moduleFolder);
            }
            catch (IOException e)
            {
                log("-- cannot zip %s: %s", _moduleFolder, e);
            }
        }
        byte[] head = le(10).putInt(iModule).putInt(iVersion).put(bLang).put((byte)(zip == null ? 1 : 0)).array();
        sendFrame(SEND_MODULE_FILE, zip == null ? head : concat(head, zip));
    }

    /** Zips a folder's contents; a folder's entry comes before its files, as unpackZip needs. */
    static byte[] zip(Path root) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out); Stream<Path> paths = Files.walk(root))
        {
            for (Path path : (Iterable<Path>)paths.sorted()::iterator)
            {
                if (path.equals(root))
                    continue;
                String sName = root.relativize(path).toString().replace(File.separatorChar, '/');
                boolean bFolder = Files.isDirectory(path);
                z.putNextEntry(new ZipEntry(bFolder ? sName + "/" : sName));
                if (!bFolder)
                    Files.copy(path, z);
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Wraps data in a frame header and sends it reliably, in numbered chunks; only the keep-alive
     * answer goes as one plain datagram, as the phone's own keep-alive does.
     */
    static void sendFrame(int iCommand, byte[] data)
    {
        Phone p = _phone;
        if (p == null || !p.bConnected)
        {
            log("-- no phone connected");
            return;
        }
        byte[] frame = le(AIWI_HEADER + data.length).put(AIWI_ID).putInt(p.iSessionId)
                .putInt((int)(System.currentTimeMillis() - p.lStart)).put((byte)iCommand)
                .putInt(data.length).put(data).array();
        if (iCommand == KEEP_ALIVE_ACK)
        {
            sendVt(VT_UDP_DATA, 0, frame);
            return;
        }
        log(">> %s (%d bytes)", FRAME_NAMES[iCommand], data.length);
        for (int i = 0; i < frame.length; i += CHUNK)
        {
            p.iWriteSN = nextSN(p.iWriteSN);
            Outgoing o = new Outgoing();
            o.packet = vtPacket(VT_RELIABLE_DATA, 0, concat(le(4).putInt(p.iWriteSN).array(),
                    Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK))));
            p.unacked.put(p.iWriteSN, o);
        }
        pump(false);
    }

    // *********************************************************************************************
    // Small helpers
    // *********************************************************************************************

    static String place(ByteBuffer b, int iOffset)
    {
        return String.format("module=%d scene=%d view=%d", b.getInt(iOffset), b.getShort(iOffset + 4), b.getShort(iOffset + 6));
    }

    /** Key bits as AiwiPacketSendKey sets them: bit i is key i. */
    static String bits(int iKeys)
    {
        return IntStream.range(0, 32).filter(i -> (iKeys >> i & 1) != 0).mapToObj(String::valueOf)
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** Touch entries after the 13-byte head: id 4, x 2, y 2, tap count 1, phase 1. */
    static String touches(byte[] d)
    {
        ByteBuffer b = le(d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, iCount = d[12] & 0xFF; i < iCount; i++)
        {
            int o = 13 + 10 * i;
            sb.append(String.format(" [id=%d x=%d y=%d taps=%d %s]", b.getInt(o), b.getShort(o + 4),
                    b.getShort(o + 6), d[o + 8], TOUCH_PHASES[d[o + 9]]));
        }
        return sb.toString();
    }

    /**
     * Sensor readings: count 1, first SN 4, sensor bits 1, then per reading and sensor three
     * values: accelerometer 1-byte indexes, gyroscope and magnetic field 2-byte indexes, or three
     * floats each when raw.
     */
    static String sensors(byte[] d, boolean bRaw)
    {
        ByteBuffer b = le(d);
        int iCount = d[0] & 0xFF, iTypes = d[5];
        StringBuilder sb = new StringBuilder(String.format("count=%d sn=%d", iCount, b.getInt(1)));
        b.position(6);
        for (int i = 0; i < iCount; i++)
        {
            for (int k = 0; k < 3; k++)
            {
                if ((iTypes >> k & 1) == 0)
                    continue;
                sb.append(' ').append(SENSOR_NAMES[k]);
                for (int j = 0; j < 3; j++)
                {
                    Object value = bRaw ? (Object)b.getFloat() : (Object)(k == 0 ? b.get() & 0xFF : b.getShort() & 0xFFFF);
                    sb.append(j == 0 ? "=(" : ",").append(value);
                }
                sb.append(')');
            }
        }
        return sb.toString();
    }

    static String text(byte[] d, int iOffset, int iLength)
    {
        return new String(d, iOffset, iLength, StandardCharsets.UTF_8);
    }

    static ByteBuffer le(int iSize)
    {
        return ByteBuffer.allocate(iSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer le(byte[] data)
    {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Every datagram goes to 127.0.0.1; nothing is sent while muted. */
    static void send(DatagramSocket socket, byte[] data, int iPort)
    {
        if (_bMute)
            return;
        try
        {
            socket.send(new DatagramPacket(data, data.length, _loopback, iPort));
        }
        catch (IOException e)
        {
            log("-- send to port %d failed: %s", iPort, e);
        }
    }

    static void log(String sFormat, Object... args)
    {
        System.out.println(args.length == 0 ? sFormat : String.format(sFormat, args));
        System.out.flush();
    }
}
