/*
 * Plays the GameZone's side of the phone's session code over two loopback UDP sockets. The
 * phone-side code sends from phone, and the test reads those packets on peer. Packets meant for
 * the phone skip the network and are handed straight to vt.handleData, while next, nextFrame, ack
 * and resent read what the phone sends. Each VirtualTcpProtocol test must call open first, because
 * vtPacket stamps every packet with the verify bytes copied from the phone's request. The
 * RUdpConnection tests build their sockets and activity in rudp, and the punch test opens its own.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.belbevo.Connection.AiwiConnection;
import com.belbevo.Connection.ConnectionQRCode;
import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Protocol.AiwiProtocol;
import com.belbevo.Protocol.ProtocolManager;
import com.belbevo.Protocol.PunchProtocol;
import com.belbevo.Protocol.VirtualTcpProtocol;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Rules of the session with a GameZone: the reliable UDP of VirtualTcpProtocol (order, window,
 * duplicates, ack bits, serial number wrap), AiwiProtocol's frames read from its stream, the punch
 * and RUdpConnection's connecting. This test is the GameZone: it reads what the phone sends on
 * 127.0.0.1 and hands its answers to handleData, as the phone's receive loop does, or sends them
 * to RUdpConnection's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest
{
    /**
     * VT_ID leads every session packet, and SERVER_CODE is the code this GameZone puts at bytes
     * 14..17. Serial numbers wrap below SN_MAX: the SN after SN_MAX - 1 is 0.
     */
    static final int VT_ID = 0x4983A06F, SERVER_CODE = 77, SN_MAX = 1234567890;
    /**
     * Values of byte 18, a session packet's command. Byte 19 is a flag, which is 1 on an ack.
     */
    static final int REQUEST = 0x0A, RESPONSE = 0x0B, CONN_OK = 0x0C, UDP = 0x0D, RELIABLE = 0x0E;

    InetAddress local;
    Activity activity;
    /**
     * Each test creates both sockets, in open, rudp or inline, since close closes them
     * unconditionally.
     */
    DatagramSocket phone, peer;
    VirtualTcpProtocol vt;
    /**
     * The ten bytes at 4..13 of the phone's request. vtPacket copies them into every packet so the
     * phone takes it as its own session's.
     */
    byte[] verify;
    /**
     * The phone's first serial number, from bytes 20..23 of its request. Its first reliable write
     * carries clientSN + 1.
     */
    int clientSN;

    @After
    public void close()
    {
        // vt stays null in the tests that never call open.
        if (vt != null)
            vt.reset();
        phone.close();
        peer.close();
    }

    /** Handshake: request with the phone's SN, the response with the server's, then CONN_OK. */
    void open(int serverSN) throws Exception
    {
        local = InetAddress.getByName("127.0.0.1");
        phone = new DatagramSocket(0, local);
        peer = new DatagramSocket(0, local);
        // The callbacks are left empty because these tests judge the phone only by what peer
        // receives and what readData returns.
        vt = new VirtualTcpProtocol()
        {
            public void onConnected(InetAddress h, int p) {}
            public void onDisconnected(InetAddress h, int p) {}
            public void onHostDisconnect(InetAddress h, int p, boolean b) {}
            public void onReceiveUdpData(InetAddress h, int p, byte[] d) {}
            public void onRecvFileProgress(int s, int n) {}
            public void onConnecting(InetAddress h, int p) {}
            public void onDisconnecting(InetAddress h, int p) {}
            public void onConnectionTimeout(InetAddress h, int p) {}
            public void onDisconnectFromHost(InetAddress h) {}
        };
        // connectToHost blocks until the response arrives, so it runs on its own thread. The
        // FutureTask rethrows any failure and bounds the wait in get.
        FutureTask<Void> connect = new FutureTask<>(() -> {
            vt.connectToHost(phone, local, peer.getLocalPort());
            return null;
        });
        new Thread(connect).start();
        ByteBuffer request = next(REQUEST, 0);
        // A 20-byte header plus an 8-byte body.
        assertEquals(28, request.limit());
        verify = Arrays.copyOfRange(request.array(), 4, 14);
        clientSN = request.getInt(20);
        // The body is the server's SN followed by the value 60000. With serverSN 1000, 1001 is the
        // first reliable SN the phone delivers.
        vt.handleData(phone, vtPacket(RESPONSE, 0, le(8).putInt(serverSN).putInt(60000).array()));
        connect.get(5, TimeUnit.SECONDS);
        // CONN_OK carries back, at bytes 14..17, the server code the phone received.
        assertEquals(SERVER_CODE, next(CONN_OK, 0).getInt(14));
    }

    @Test
    public void reliableDataComesInOrderOnceWithinTheWindow() throws Exception
    {
        open(1000);
        // 1001 is next after the server's 1000, so it is delivered and acked with every bit set.
        vt.handleData(phone, reliable(1001, "a"));
        ack(1001, 0xFFFF);
        // Early: held back, its ack bits show 1002 missing (bit 0) and 1001 in (bit 1).
        vt.handleData(phone, reliable(1003, "c"));
        ack(1003, 0xFFFE);
        // 1019 would push the missing 1002 out of the 16 acked behind; 1021 is past them all.
        vt.handleData(phone, reliable(1019, "y"));
        vt.handleData(phone, reliable(1021, "z"));
        // A second 1001 is a duplicate and is dropped, so "A" never reaches the stream.
        vt.handleData(phone, reliable(1001, "A"));
        // 1002 fills the gap and releases the held 1003. The ack still names 1003, the highest
        // received, now with bit 0 set.
        vt.handleData(phone, reliable(1002, "b"));
        ack(1003, 0xFFFF);
        vt.handleData(phone, reliable(1002, "B"));
        // A packet with another session's verify code is not ours.
        byte[] foreign = reliable(1004, "x");
        // Changing one bit of the first verify byte is enough for the phone to drop the packet.
        foreign[4] ^= 1;
        vt.handleData(phone, foreign);
        vt.handleData(phone, reliable(1004, "d"));
        ack(1004, 0xFFFF);
        // Any byte from a dropped packet would show up here, so exactly "abcd" proves the order
        // and every drop.
        assertEquals("abcd", read(4));
    }

    @Test
    public void serialNumbersWrapAtTheirMaximum() throws Exception
    {
        // With the server SN at SN_MAX - 2, the next expected SN is SN_MAX - 1.
        open(SN_MAX - 2);
        // 0 arrives early. The clear bit 0 in its ack marks SN_MAX - 1 as missing, so 0 follows
        // SN_MAX - 1 and SN_MAX itself is never used.
        vt.handleData(phone, reliable(0, "b"));
        ack(0, 0xFFFE);
        vt.handleData(phone, reliable(SN_MAX - 1, "a"));
        // Once SN_MAX - 1 is in, the ack still names 0, the highest SN after the wrap.
        ack(0, 0xFFFF);
        vt.handleData(phone, reliable(1, "c"));
        ack(1, 0xFFFF);
        assertEquals("abc", read(3));
    }

    @Test
    public void phoneResendsOnlyWhatTheAckBitsMiss() throws Exception
    {
        open(1000);
        for (String s : new String[] { "p", "q", "r" })
            vt.writeReliableData(phone, s.getBytes(StandardCharsets.UTF_8), 0, 1);
        ByteBuffer first = next(RELIABLE, 0);
        int sn = first.getInt(20);
        assertEquals(clientSN + 1, sn);
        assertEquals('p', first.get(24));
        // Acks sn + 2 with bit 0 clear (sn + 1, the q, missing) and bit 1 set (sn, the p).
        vt.handleData(phone, vtPacket(UDP, 1, le(6).putInt(sn + 2).putShort((short)0xFFFE).array()));
        // Only q is sent again within the 2.5 s that resent listens.
        assertEquals(Set.of(sn + 1), resent());
        vt.handleData(phone, vtPacket(UDP, 1, le(6).putInt(sn + 2).putShort((short)0xFFFF).array()));
        // With every bit set, nothing is left to resend.
        assertEquals(Set.of(), resent());
    }

    /** AiwiProtocol reads 14-byte little-endian frames from the stream, whatever the packet cuts. */
    @Test
    public void framesAreReadAcrossAndWithinPackets() throws Exception
    {
        open(1000);
        List<String> events = new CopyOnWriteArrayList<>();
        // Connects AiwiProtocol to vt: reliable writes become reliable packets, other writes plain
        // UDP ones, and reads come from vt's stream.
        AiwiConnection link = new AiwiConnection()
        {
            public boolean connect() { return true; }
            public boolean isConnected() { return true; }
            public void close() {}
            public void write(byte[] d, int o, int l, boolean reliable) throws Exception
            {
                if (reliable)
                    vt.writeReliableData(phone, d, o, l);
                else
                    vt.writeData(phone, d, o, l);
            }
            public void read(byte[] d, byte command) throws Exception { vt.readData(d, command); }
            public RUdpConnection.ConnectionType getConnectionType() { return RUdpConnection.ConnectionType.DIRECTLY; }
            public void release() {}
        };
        AiwiProtocol aiwi = new AiwiProtocol()
        {
            public void onMsgNotify(short major, short minor, String msg) { events.add("notify " + major + "." + minor + " " + msg); }
            public void onSetupView(ConfigureUI ui, int id, short w, short l, BitSet f) {}
            public void onSetupSensor(short t, byte o, int d) {}
            public void onSetupTouch(byte c, short t) {}
            public void onLoadModule(int v, int crc, byte w) {}
            public void onSendGameModuleError(int r) {}
            public void onQueryCurrentLayout() {}
            public void onCloseTextInput(int r) {}
            public void onPopTextInput(byte c, int m) {}
            public void onDidConnectToHost(int result, String text) { events.add("connect " + result + " " + text); }
            public void onAiwiConsoleQuitGame() {}
            public void onAiwiConsoleClose() { events.add("close"); }
            public void onWeakNetworkNotification(int level) {}
        };
        // startWork keeps reading until the stream fails, so it runs on a daemon thread that the
        // test never joins.
        Thread work = new Thread(() -> {
            try
            {
                aiwi.startWork(RuntimeEnvironment.getApplication(), link);
            }
            catch (Exception e)
            {
                // The stream ends when the test resets the session.
            }
        });
        work.setDaemon(true);
        work.start();
        try
        {
            // The phone's first frame asks for the connection: id 0x83, command 2, body length.
            ByteBuffer request = next(RELIABLE, 0);
            // A reliable packet carries the frame from byte 24, after the 20-byte header and the
            // 4-byte SN. The command is then at 24 + 9, the body length at 24 + 10 and the body
            // from 24 + 14.
            assertEquals((byte)0x83, request.get(24));
            assertEquals(2, request.get(33));
            assertEquals(request.limit() - 38, request.getInt(34));
            assertTrue(new String(request.array(), 38, request.limit() - 38, StandardCharsets.UTF_8).contains("PROTO_VER=1.0+3.0+4.0+5.0"));

            // A 13-byte body (shorts 1 and 0, int 5, then the 5 bytes of "split"), so the whole
            // frame is 27 bytes.
            byte[] notify = frame(0x2D, le(13).putShort((short)1).putShort((short)0).putInt(5).put("split".getBytes(StandardCharsets.UTF_8)).array());
            // Only the status 3 is sent. The busy text in the event comes from the app, not from
            // the frame.
            vt.handleData(phone, reliable(1001, frame(0x03, new byte[] { 3 })));
            // Two frames in one packet. The empty 0x0B frame gives the second "connect 0".
            vt.handleData(phone, reliable(1002, join(frame(0x03, "\0TV=Den".getBytes(StandardCharsets.UTF_8)), frame(0x0B, new byte[0]))));
            // The notify frame is cut at byte 5, inside its header, and at byte 20, inside its
            // body, so it spreads over three packets.
            vt.handleData(phone, reliable(1003, Arrays.copyOfRange(notify, 0, 5)));
            vt.handleData(phone, reliable(1004, Arrays.copyOfRange(notify, 5, 20)));
            // 0x7E raises no event, yet its three body bytes are consumed, because the 0x14 frame
            // after it still closes.
            vt.handleData(phone, reliable(1005, join(Arrays.copyOfRange(notify, 20, notify.length), frame(0x7E, new byte[] { 9, 9, 9 }), frame(0x14, new byte[0]))));
            long until = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s. events is copy-on-write because the reader thread adds to it
            // while this thread reads it.
            while (!events.contains("close") && System.currentTimeMillis() < until)
                Thread.sleep(50);
            assertEquals(List.of("connect 3 The GameZone is busy. Please try again later.", "connect 0 ", "connect 0 ", "notify 1.0 split", "close"), events);

            // Accepted: the session id from the header is taken and sent back in the confirmation.
            assertEquals(0x01020304, AiwiProtocol.SESSION_ID);
            // Frame 0x04 carries the session id at packet byte 25, which is byte 1 of the frame.
            ByteBuffer confirm = nextFrame(0x04);
            assertEquals(0x01020304, confirm.getInt(25));
            assertEquals(0, confirm.get(38));

            // Keep-alives carry a serial number that moves on once the GameZone acks it.
            vt.handleData(phone, reliable(1006, frame(0x01, le(4).putInt(0).array())));
            until = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < until)
            {
                // Keep-alives are unreliable, so the frame starts at byte 20: the command is at 29
                // and the serial, the body's first int, at 34.
                ByteBuffer keepAlive = next(UDP, 0);
                if (keepAlive.get(29) == 0x01 && keepAlive.getInt(34) == 1)
                    return;
            }
            throw new AssertionError("keep-alive serial number did not move on");
        }
        finally
        {
            // stop runs even when an assertion fails, so the reader does not outlive the test.
            aiwi.stop();
        }
    }

    /** Punch: DO_PUNCH names the peer, known then by its socket address; an echo before it is no peer's. */
    @Test
    public void punchTakesThePeerThatDoPunchNames() throws Exception
    {
        local = InetAddress.getByName("127.0.0.1");
        phone = new DatagramSocket(0, local);
        peer = new DatagramSocket(0, local);
        List<String> echoes = new CopyOnWriteArrayList<>();
        PunchProtocol punch = new PunchProtocol()
        {
            public void onEcho(InetAddress h, int p) { echoes.add(h.getHostAddress() + ":" + p); }
            public void onTimeout(PunchProtocol p) {}
            public void onError() {}
        };
        int port = peer.getLocalPort();
        // An echo: the four marker bytes, type 11, then four zero bytes. Sent before DO_PUNCH, it
        // must raise no onEcho.
        byte[] echo = { '5', '5', '8', '6', 11, 0, 0, 0, 0 };
        punch.handleData(phone, echo);
        punch.handleData(phone, new byte[] { '5', '5', '8', '6', 10, 127, 0, 0, 1, (byte)(port >> 8), (byte)port });
        assertTrue(punch.compareHost(peer.getLocalSocketAddress()));
        // The same echo now counts and is reported with the named peer's address.
        punch.handleData(phone, echo);
        punch.release();
        // A single entry shows the first echo was ignored.
        assertEquals(List.of("127.0.0.1:" + port), echoes);
    }

    /** RUdpConnection connects again after close(); a close() while it waits is no connection. */
    @Test
    public void connectionConnectsAgainAfterClose() throws Exception
    {
        RUdpConnection link = rudp();
        ConnectionQRCode code = new ConnectionQRCode();
        code.iplist.add(local);
        // Here peer plays the GameZone; the connect helper echoes and answers the handshake from
        // it.
        code.connectionPort = peer.getLocalPort();
        try
        {
            assertTrue(connect(link, code, true));
            link.close();
            // The same object must connect a second time after close.
            assertTrue(connect(link, code, true));
            link.close();
            // Closing at the first echo makes connect return false.
            assertFalse(connect(link, code, false));
        }
        finally
        {
            link.release();
        }
    }

    /** With no echo, the fallback's last step asks the punch server once the Wi-Fi is back. */
    @Test
    public void fallbackEndsAskingThePunchServer() throws Exception
    {
        RUdpConnection link = rudp();
        ConnectionQRCode code = new ConnectionQRCode();
        code.iplist.add(local);
        // connectionPort points at phone, which never answers, so no echo comes and the connection
        // falls back.
        code.connectionPort = phone.getLocalPort();
        code.isCanPunch = true;
        code.punchServerIpAddress = local;
        code.punchServerPort = peer.getLocalPort();
        code.transactionId = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        link.setTimeout(1);
        Thread connect = new Thread(() -> link.connect(activity, code));
        connect.setDaemon(true);
        connect.start();
        // A connected Wi-Fi state, in the form the platform puts in NETWORK_STATE_CHANGED_ACTION.
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        peer.setSoTimeout(100);
        try
        {
            for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; )
            {
                // Sent again each round so that one arrives whenever the connection starts waiting
                // for Wi-Fi. Idling the main looper delivers it.
                activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
                shadowOf(Looper.getMainLooper()).idle();
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                try
                {
                    // The 100 ms timeout keeps the loop broadcasting while nothing arrives.
                    peer.receive(p);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                // REQ_PUNCH (8) with the transaction id
                if (Arrays.equals(Arrays.copyOf(p.getData(), p.getLength()), new byte[] { '5', '5', '8', '6', 8, 1, 2, 3, 4, 5, 6, 7, 8 }))
                    return;
            }
            throw new AssertionError("no punch request");
        }
        finally
        {
            link.close();
            link.release();
        }
    }

    /** A connection on a phone linked to Wi-Fi, with its activity; the sockets of local, phone and peer. */
    RUdpConnection rudp() throws Exception
    {
        local = InetAddress.getByName("127.0.0.1");
        phone = new DatagramSocket(0, local);
        peer = new DatagramSocket(0, local);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi on with network id 1, so the connection sees the phone as joined to a network.
        wifi.setWifiEnabled(true);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(1);
        return new RUdpConnection()
        {
            public void onConnected(InetAddress h, int p) {}
            public void onDisconnected(InetAddress h, int p) {}
            public void onException(Exception e) {}
            public void onConnectionTimeout() {}
            public void onDisconnectFromHost(InetAddress h) {}
            public void onHostDisconnect(InetAddress h, int p, boolean b) {}
            public void onKeepAliveAck() {}
            public void onRecvFileProgress(int f, int n) {}
            public void onConnectingInfo(ProtocolManager.ConnectingInfoStatus s) {}
            public void onDiagnosticResult(RUdpConnection.DiagnosticResult r) {}
        };
    }

    /** Runs link.connect; the peer echoes and accepts the connection, or else closes link at the first echo. */
    boolean connect(RUdpConnection link, ConnectionQRCode code, boolean accept) throws Exception
    {
        resent(); // drains what the last connection sent
        FutureTask<Boolean> connect = new FutureTask<>(() -> link.connect(activity, code));
        new Thread(connect).start();
        // Each receive waits up to 5 s, and a silent link fails with SocketTimeoutException.
        peer.setSoTimeout(5000);
        while (true)
        {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            peer.receive(p);
            ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())).order(ByteOrder.LITTLE_ENDIAN);
            // Echo packets are told apart by their four ASCII lead bytes, session packets by
            // VT_ID.
            boolean echo = new String(b.array(), 0, 4, StandardCharsets.US_ASCII).equals("e8Cq");
            if (echo && !accept)
            {
                link.close();
                return connect.get(5, TimeUnit.SECONDS);
            }
            else if (echo)
                peer.send(new DatagramPacket(b.array(), b.limit(), p.getSocketAddress()));
            else if (b.getInt(0) == VT_ID && b.get(18) == REQUEST)
            {
                // As in open, the request's verify bytes go into the response.
                verify = Arrays.copyOfRange(b.array(), 4, 14);
                byte[] response = vtPacket(RESPONSE, 0, le(8).putInt(1000).putInt(60000).array());
                peer.send(new DatagramPacket(response, response.length, p.getSocketAddress()));
                boolean connected = connect.get(5, TimeUnit.SECONDS);
                Thread.sleep(600); // the handshake loop looks again within 500 ms, then ends
                return connected;
            }
        }
    }

    // *********************************************************************************************

    static ByteBuffer le(int size)
    {
        // Every field of the session packets and frames is little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    byte[] vtPacket(int command, int flag, byte[] body)
    {
        // Layout: VT_ID at 0, verify at 4..13, SERVER_CODE at 14..17, command at 18, flag at 19,
        // body from 20.
        return le(20 + body.length).putInt(VT_ID).put(verify).putInt(SERVER_CODE).put((byte)command).put((byte)flag).put(body).array();
    }

    byte[] reliable(int sn, byte[] data)
    {
        // A reliable body is the 4-byte SN followed by the data, so the data starts at packet byte
        // 24.
        return vtPacket(RELIABLE, 0, le(4 + data.length).putInt(sn).put(data).array());
    }

    byte[] reliable(int sn, String data)
    {
        return reliable(sn, data.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] frame(int command, byte[] body)
    {
        // A 14-byte header: 0x83, session id 0x01020304, the int 99, the command and the body
        // length, then the body.
        return le(14 + body.length).put((byte)0x83).putInt(0x01020304).putInt(99).put((byte)command).putInt(body.length).put(body).array();
    }

    static byte[] join(byte[]... parts)
    {
        // Sized to the sum of the parts, so array() returns exactly their bytes in order.
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts)
            b.put(p);
        return b.array();
    }

    /** The next packet of the phone with this command and flag, little-endian. */
    ByteBuffer next(int command, int flag) throws Exception
    {
        peer.setSoTimeout(5000);
        while (true)
        {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            peer.receive(p);
            ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())).order(ByteOrder.LITTLE_ENDIAN);
            // Shorter packets and other commands or flags are skipped. Each receive can wait 5 s.
            if (b.limit() >= 20 && b.getInt(0) == VT_ID && b.get(18) == command && b.get(19) == flag)
                return b;
        }
    }

    ByteBuffer nextFrame(int command) throws Exception
    {
        while (true)
        {
            ByteBuffer b = next(RELIABLE, 0);
            // 38 is header, SN and frame header together. The frame's command sits at byte 33.
            if (b.limit() >= 38 && b.get(33) == command)
                return b;
        }
    }

    /** Waits for the phone to ack this SN with these bits. */
    void ack(int sn, int bits) throws Exception
    {
        // The phone may ack several times before the wanted ack, and each earlier one is skipped,
        // for up to 5 s.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until)
        {
            ByteBuffer b = next(UDP, 1);
            // The bits are compared as a short, because 0xFFFF reads back as -1.
            if (b.getInt(20) == sn && b.getShort(24) == (short)bits)
                return;
        }
        throw new AssertionError("no ack " + sn + " " + Integer.toHexString(bits));
    }

    /** The SNs the phone sends again in 2.5 s, after what it had sent before. */
    Set<Integer> resent() throws Exception
    {
        // A 1 ms timeout drains what is already queued, so only packets sent after this call
        // count.
        peer.setSoTimeout(1);
        try
        {
            while (true)
                peer.receive(new DatagramPacket(new byte[2048], 2048));
        }
        catch (SocketTimeoutException e)
        {
            // Drained.
        }
        Set<Integer> sns = new HashSet<>();
        long until = System.currentTimeMillis() + 2500;
        peer.setSoTimeout(100);
        while (System.currentTimeMillis() < until)
        {
            try
            {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                peer.receive(p);
                ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                // Only reliable packets count, and bytes 20..23 hold their SN.
                if (b.get(18) == RELIABLE)
                    sns.add(b.getInt(20));
            }
            catch (SocketTimeoutException e)
            {
                // Nothing this moment.
            }
        }
        return sns;
    }

    /** Reads n bytes of the stream as the AiwiProtocol loop does; a stall fails after 5 s. */
    String read(int n) throws Exception
    {
        byte[] b = new byte[n];
        // readData blocks until n bytes are in. Running it on a daemon thread lets get fail with a
        // timeout instead of hanging.
        FutureTask<Void> f = new FutureTask<>(() -> {
            vt.readData(b, (byte)0);
            return null;
        });
        Thread t = new Thread(f);
        t.setDaemon(true);
        t.start();
        f.get(5, TimeUnit.SECONDS);
        return new String(b, StandardCharsets.UTF_8);
    }
}
