/*
 * Checks GameZoneDevice's parsing of lobby text and ports. It then plays a GameZone on a loopback
 * UDP socket against Broadcast's threads: the phone's question, masked lobby info that lists a
 * device and draws a port query, echo-matched port replies, repeated lobby info, dropped packets,
 * a close by ID and the timeout of silent devices. Every packet is a 12-byte little-endian header
 * of protocol id, command and payload size, built by packet and checked by receive. Text payloads
 * are XORed with 0x4E by mask.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import com.belbevo.Framework.Broadcast;
import com.belbevo.Framework.GameZoneDevice;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of finding GameZones: the lobby text, and the discovery packets Broadcast reads and sends. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest
{
    /**
     * Every packet starts with this id; receive skips datagrams carrying another one.
     */
    static final int PROTOCOL_ID = 1570509882;

    @Test
    public void lobbyTextGivesNameIdAddressesAndPort()
    {
        // Fields are tab-separated key:value pairs in differing orders; the empty entry between
        // the two IPs is dropped and the rest are joined with '|'.
        GameZoneDevice d = new GameZoneDevice(1001, "Name:Den\tIP:10.0.0.1,,10.0.0.2\tVer:3\tID:42");
        assertEquals("Den", d.ServerName);
        assertEquals("42", d.ServerID);
        assertEquals("10.0.0.1|10.0.0.2", d.getIPs());
        GameZoneDevice noIp = new GameZoneDevice(1002, "Name:Attic\tID:7");
        assertEquals("Attic", noIp.ServerName);
        assertEquals("", noIp.getIPs());

        assertEquals(-1, d.getFirstPort());
        // Ports come as a comma list: abc is skipped and the first number, 8080, wins; a bare
        // number without the P: prefix is read as well.
        d.setPorts("P:abc,8080,9090");
        assertEquals(8080, d.getFirstPort());
        d.setPorts("11747");
        assertEquals(11747, d.getFirstPort());
        // With no usable entry the result is -4, unlike the -1 before any ports were set.
        d.setPorts("P:x,");
        assertEquals(-4, d.getFirstPort());
    }

    /** This test is the GameZone on 127.0.0.1:11746 and talks to Broadcast's own threads. */
    @Test
    public void discoveryPacketsAddPortAndDropGameZones() throws Exception
    {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        try (DatagramSocket gz = new DatagramSocket(11746, InetAddress.getByName("127.0.0.1")))
        {
            // With the timeout, a packet that never comes fails the test after 5 s instead of
            // blocking receive.
            gz.setSoTimeout(5000);
            Broadcast b = Broadcast.getInstance(wifi);
            b.start();

            // The phone's question is a bare little-endian header: protocol id, command 0, size 0.
            DatagramPacket ask = receive(gz, 0);
            assertEquals(12, ask.getLength());
            assertEquals(0, le(ask).getInt(8));
            // The phone's source port; every reply below goes back to it.
            int phone = ask.getPort();

            // Lobby info (masked text) lists the GameZone and brings a port query with its echo.
            String den = "IP:127.0.0.1\tName:Den\tID:42";
            send(gz, phone, packet(1, mask(den)));
            DatagramPacket query = receive(gz, 3);
            // 16 bytes: the 12-byte header with size 4, then the echo as the one payload int.
            assertEquals(16, query.getLength());
            assertEquals(4, le(query).getInt(8));
            int echo = le(query).getInt(12);
            GameZoneDevice d = await(b, "Den", true);
            assertEquals("42", d.ServerID);
            assertEquals("127.0.0.1", d.getIPs());

            // The port reply is matched by echo; one for another echo changes nothing.
            send(gz, phone, packet(4, reply(echo + 1, "P:1")));
            send(gz, phone, packet(4, reply(echo, "P:11747")));
            // Polls every 50 ms for up to 5 s, then checks the full text, not just the first port.
            long until = System.currentTimeMillis() + 5000;
            while (d.getFirstPort() != 11747 && System.currentTimeMillis() < until)
                Thread.sleep(50);
            assertEquals("P:11747", d.Ports);

            // The same text again (in other case) is the same GameZone with the same echo.
            send(gz, phone, packet(1, mask(den.toUpperCase())));
            assertEquals(echo, le(receive(gz, 3)).getInt(12));

            // A payload cut short and a foreign protocol id are dropped; close goes by plain ID.
            byte[] cut = packet(1, mask("IP:127.0.0.1\tName:Cut\tID:9"));
            // Dropping the last byte leaves the header's size one larger than the payload.
            send(gz, phone, Arrays.copyOf(cut, cut.length - 1));
            byte[] foreign = packet(1, mask("IP:127.0.0.1\tName:Foreign\tID:8"));
            // Flipping the low bit of the first byte, the id's least significant in little-endian
            // order, changes the protocol id.
            foreign[0] ^= 1;
            send(gz, phone, foreign);
            send(gz, phone, packet(2, "42".getBytes(StandardCharsets.UTF_8)));
            assertNull(await(b, "Den", false));
            // Den was the only device listed, so an empty list also shows Cut and Foreign were
            // never added.
            assertEquals(0, b.getAllGameZoneDevice().size());

            // A GameZone not heard from for about five seconds leaves; one that keeps answering stays.
            send(gz, phone, packet(1, mask("IP:127.0.0.1\tName:Old\tID:1")));
            assertNotNull(await(b, "Old", true));
            long start = System.currentTimeMillis();
            // Live is re-sent every 500 ms while the loop waits up to 12 s for Old to drop.
            while (find(b, "Old") != null && System.currentTimeMillis() - start < 12000)
            {
                send(gz, phone, packet(1, mask("IP:127.0.0.1\tName:Live\tID:2")));
                Thread.sleep(500);
            }
            assertNull(find(b, "Old"));
            // start is taken after Old was seen, so this bounds from below how long Old stayed.
            assertTrue(System.currentTimeMillis() - start >= 4000);
            assertNotNull(find(b, "Live"));
        }
    }

    static GameZoneDevice find(Broadcast b, String name)
    {
        // The list is read afresh at each step because Broadcast's threads may change it
        // meanwhile.
        for (int i = 0; i < b.getAllGameZoneDevice().size(); i++)
        {
            try
            {
                if (b.getAllGameZoneDevice().get(i).ServerName.equals(name))
                    return b.getAllGameZoneDevice().get(i);
            }
            catch (IndexOutOfBoundsException e)
            {
                // The list shrank under us; look again next time.
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 5 s until the device's presence matches listed, then returns
     * find's result, which is null when it is absent.
     */
    static GameZoneDevice await(Broadcast b, String name, boolean listed) throws InterruptedException
    {
        long until = System.currentTimeMillis() + 5000;
        while ((find(b, name) != null) != listed && System.currentTimeMillis() < until)
            Thread.sleep(50);
        return find(b, name);
    }

    /**
     * Skips datagrams shorter than a header or with another id or command; the socket timeout ends
     * the wait if the wanted one never comes.
     */
    static DatagramPacket receive(DatagramSocket s, int command) throws Exception
    {
        while (true)
        {
            // A fresh buffer each time, since le wraps the packet's array directly.
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            s.receive(p);
            if (p.getLength() >= 12 && le(p).getInt(0) == PROTOCOL_ID && le(p).getInt(4) == command)
                return p;
        }
    }

    static void send(DatagramSocket s, int port, byte[] data) throws Exception
    {
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    static ByteBuffer le(DatagramPacket p)
    {
        return ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] packet(int command, byte[] payload)
    {
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(PROTOCOL_ID).putInt(command).putInt(payload.length).put(payload).array();
    }

    static byte[] reply(int echo, String ports)
    {
        byte[] text = mask(ports);
        // The echo int comes first, then the masked port text; packet adds the header.
        return ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(echo).put(text).array();
    }

    static byte[] mask(String s)
    {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // XOR with 0x4E undoes itself, so the same function masks and unmasks.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= 0x4E;
        return bytes;
    }
}
