/*
 * Runs a UDP link to a host described by a ConnectionQRCode, trying one network route after
 * another until the host answers. connect() starts two threads and then waits for the result. A
 * flow thread steps through a ConnectionFlow state machine. A communication thread reads the one
 * shared DatagramSocket and passes each packet to the echo, punch or VirtualTcpProtocol handler.
 * Protocol callbacks, a Wi-Fi broadcast receiver and a Handler timeout all write connectionFlow,
 * state, dstHost and dstPort from their own threads, with no locks. Static IP settings and
 * networks changed on the way are put back by RestoreStaticIPInfo, which close() and the final
 * flow states call.
 */
package com.belbevo.Connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Protocol.AiwiProtocol;
import com.belbevo.Protocol.EchoProtocol;
import com.belbevo.Protocol.ProtocolManager;
import com.belbevo.Protocol.ProtocolManager.ConnectingInfoStatus;
import com.belbevo.Protocol.PunchProtocol;
import com.belbevo.Protocol.VirtualTcpProtocol;
import com.belbevo.Wifi.AINetworkDevice;
import com.belbevo.Wifi.AIWifiManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * RUdpConnection class
 */
public abstract class RUdpConnection implements AiwiConnection, RUdpConnectionInterface, RUdpConnectionCallback {
    /**
     * Connection type
     *
     */
    public enum ConnectionType {
        /**
         * Initial value, set by the constructor and kept until connect() picks a route.
         */
        NO_CONNECTION,
        /**
         * Set when the host is reached over the current network, and whenever Wi-Fi is being
         * switched on and the flow waits for any network.
         */
        DIRECTLY,
        /**
         * Set by the punch step before it reconnects Wi-Fi and contacts the punch server.
         */
        PUNCH,
        BLUETOOTH,
        /**
         * Set by the ad hoc step, which only records the type and lets the flow go on to the
         * hotspot step.
         */
        ADHOC,
        /**
         * Set while joining the hotspot named in the QR code.
         */
        HOTSPOT,
        /**
         * Set while joining the Wi-Fi network named in the QR code's wifiSSID.
         */
        WIFI_AP
    }

    /**
     * Connection flow
     */
    enum ConnectionFlow {
        /**
         * The flow thread starts one echo per listed address and then moves to WAITING_ECHO.
         */
        START_ECHO_PROCESS,
        /**
         * The flow thread does nothing in this state; echo or punch callbacks move it to
         * TRY_CONNECTION, ECHO_TIMEOUT or DIAGNOSTIC.
         */
        WAITING_ECHO,
        /**
         * Makes the flow thread pick the next untried fallback route, using the try flags local to
         * its run().
         */
        ECHO_TIMEOUT,
        /**
         * The flow thread does nothing while Wi-Fi changes; the broadcast receiver or
         * runnableWifi, after its delay, moves it on.
         */
        WAITING_CHANGE_WIFI_SETTING,
        /**
         * Set by the receiver after the punch step has reconnected Wi-Fi; the flow thread then
         * starts PunchProtocol.
         */
        START_PUNCH_PROCESS,
        /**
         * Set once dstHost and dstPort are known; the flow thread passes them to
         * VirtualTcpProtocol and ends.
         */
        TRY_CONNECTION,
        /**
         * Restores settings, reports a DiagnosticResult and ends the flow thread.
         */
        DIAGNOSTIC,
        /**
         * Restores static IP settings and ends the flow thread.
         */
        END_FLOW
    }

    /**
     * Connection state
     */
    enum ConnectionState {
        /**
         * Set while connect() looks for the host, and when VirtualTcpProtocol reports
         * onConnecting.
         */
        CONNECTING,
        /**
         * write() requires this state, and connect() returns true only in it.
         */
        CONNECTED,
        /**
         * Set by the timeout and disconnecting callbacks; after a timeout it becomes DISCONNECTED
         * unless the subclass callback changed it.
         */
        DISCONNECTING,
        /**
         * connect() runs only from this state; close() and the disconnect callbacks return to it.
         */
        DISCONNECTED,
        EXCEPTION
    }

    /**
     * Diagnostic result
     */
    public enum DiagnosticResult {
        /**
         * Returned when the QR code says Bluetooth can be used and is already on.
         */
        CONTACT_CUSTOMER_SERVICE,
        /**
         * Returned when Bluetooth can be used but is off.
         */
        OPEN_BLUETOOTH_DEVICE,
        /**
         * Returned whenever the QR code says Bluetooth can't be used.
         */
        DO_NOT_HAVE_BLUETOOTH_DEVICE,
        CONNECT_FAILED
    }

    /**
     * Thread for connection
     */
    private Thread connectionFlowThread;

    /**
     * Socket thread
     */
    private Thread communicationThread;

    /**
     * Exception
     */
    private Exception exception;

    /**
     * Connection flow
     */
    private ConnectionFlow connectionFlow;

    /**
     * Mark connection is block or not
     */
    private boolean isBlockConnect;

    /**
     * Context used to unregister the receiver, restore settings and stop the timer.
     * startWifiStateChangeListener and the hotspot static IP step set it, and release() clears it.
     */
    private Context globalContext = null;

    /**
     * Link layer over the shared socket; each connect() releases the previous one and builds a new
     * one.
     */
    private VirtualTcpProtocol virtualTcpProtocol = null;

    /**
     * startWifiStateChangeListener registers a receiver only while this is null; close() and the
     * punch step unregister it and clear the field.
     */
    private BroadcastReceiver wifiStateReceiver = null;
    /**
     * Sentinel value for requestSSID: when it is requested, the receiver starts the echo on
     * whatever network connects.
     */
    private  String SSID_FOR_TRY_OPEN_WIFI = "SSID_FOR_TRY_OPEN_WIFI";
    /**
     * 10 × 1000 = 10000 ms, passed to AIWifiManager.setWifiEnabled each time Wi-Fi is switched on.
     */
    private long TIME_OPENCLOSE_WIFI = 10 * 1000;
    /**
     * Set by close(). connect() checks it once its Wi-Fi preparation is done and gives up if a
     * close came in meanwhile.
     */
    private boolean m_bClosed = false;

    /**
     * True from the moment the hotspot step saves the phone's static IP settings until
     * RestoreStaticIPInfo writes them back, so they are restored only once.
     */
    private boolean m_bUpdateStaticIPInfo = false;
    /**
     * Saved system static IP values, read before the hotspot step overwrites them and written back
     * by RestoreStaticIPInfo.
     */
    private String m_sWIFI_STATIC_IP = "";
    private String m_sWIFI_STATIC_DNS1 = "";
    private String m_sWIFI_STATIC_GATEWAY = "";
    private String m_sWIFI_STATIC_NETMASK = "";
    private String m_sWIFI_USE_STATIC_IP = "";

    /**
     * Last octet of the phone's static IP for player index 0. checkStaticIPSetting also uses both
     * suffixes to find such an address still set from an earlier run.
     */
    private  String STATIC_IP_SUFFIX_1P = ".37";
    /**
     * Last octet used for every player index other than 0.
     */
    private  String STATIC_IP_SUFFIX_2P = ".57";

    /**
     * Network ID from joining the hotspot or the host's Wi-Fi; -1 means none. While it is 0 or
     * more, the restore steps re-enable all networks, and a second hotspot attempt reuses it
     * instead of joining again. close() resets it.
     */
    int _iHotspotNetworkID = -1;


    /**
     * Network IDs shared by the join steps, the receiver and the punch step.
     */
    static class ConnectingWifiInfo{
        /**
         * ID of the network just requested, written by the hotspot and Wi-Fi join steps.
         */
        int NetworkID = -1;
        /**
         * ID of the last network the receiver saw connected. The punch step re-enables it before
         * reconnecting, and reassociates instead when it is -1.
         */
        int LastSuccessNetworkID = -1;
    }

    /**
     * Built by the constructor and set to null by release(); the receiver checks for null before
     * writing to it.
     */
    ConnectingWifiInfo m_clsConnectingWifiInfo = null;

    /**
     * Requested SSID
     */
    private String requestSSID;

    /**
     * Reconnection attempt count
     */
    private int reAttemptToConnectionCount;

    /**
     * Main-thread Handler for the Wi-Fi timeout, created by connect() through runOnUiThread; the
     * timer calls do nothing while it is null.
     */
    private Handler handlerWifi = null;

    /**
     * Timeout for a Wi-Fi change: if the flow is still waiting after the delay, it is pushed to
     * ECHO_TIMEOUT so the next fallback route is tried.
     */
    private Runnable runnableWifi = new Runnable() {
        public void run() {
            LogManager.Debug(RUdpConnection.class, "Run : runnableWifi , connectionType=" + connectionType + " , connectionFlow=" + connectionFlow);

            // A timer that fires after the flow has moved on, for example to an echo or to the
            // diagnostic, must not overwrite the newer state.
            if ( connectionFlow != ConnectionFlow.WAITING_CHANGE_WIFI_SETTING )
            {
                LogManager.Debug(RUdpConnection.class, "connectionFlow != ConnectionFlow.WAITING_CHANGE_WIFI_SETTING , exit");
                return;
            }
            // Every type except NO_CONNECTION and BLUETOOTH qualifies; each route that waits for a
            // Wi-Fi change sets one of these types first.
            if ( (connectionType == ConnectionType.HOTSPOT)
                || (connectionType == ConnectionType.ADHOC)
                || (connectionType == ConnectionType.WIFI_AP)
                || (connectionType == ConnectionType.DIRECTLY)
                || (connectionType == ConnectionType.PUNCH)    )
            {
                connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                LogManager.Debug(RUdpConnection.class, "runnableWifi : connectionFlow=" + connectionFlow);

            }
            else {
                LogManager.Debug(RUdpConnection.class, "Not support ConnectionTyp(HOTSPOT|ADHOC|WIFI_AP|DIRECTLY|PUNCH) , exit");
            }
        }
    };


    //Wifi Enum
    private int wifiApStateOffset = 0;
    /**
     * Default kept by IsWifiAPStateEnabled when getWifiApState can't be called, so the AP counts
     * as off.
     */
    private int WIFI_AP_STATE_UNKNOWN = -1;

    /**
     * AP state codes. IsWifiAPStateEnabled recomputes them from wifiApStateOffset, which becomes
     * 10 when the reported state is 10 or more.
     */
    private int WIFI_AP_STATE_DISABLING = wifiApStateOffset + 0;
    private int WIFI_AP_STATE_DISABLED = wifiApStateOffset + 1;
    public int WIFI_AP_STATE_ENABLING = wifiApStateOffset + 2;
    public int WIFI_AP_STATE_ENABLED = wifiApStateOffset + 3;
    private int WIFI_AP_STATE_FAILED = wifiApStateOffset + 4;

    // P2P socket
    private DatagramSocket socket;

    /**
     * Destination host
     */
    public InetAddress dstHost;

    /**
     * Destination port
     */
    private int dstPort;

    /**
     * Connection state
     */
    private ConnectionState state;

    /**
     * Timeout for socket connection
     */
    private int timeoutInterval;

    /**
     * Mark connection type
     */
    private ConnectionType connectionType;

    /**
     * Constructor
     *
     * @throws SocketException
     */
    public RUdpConnection() throws SocketException {
        // Socket on a free local port. The echo, punch and virtual TCP protocols all send through
        // it, and the communication thread reads from it.
        socket = new DatagramSocket();
        dstHost = null;
        dstPort = -1;

        // connect() refuses to run unless the state is DISCONNECTED.
        state = ConnectionState.DISCONNECTED;
        // Fifteen seconds by default. The Wi-Fi timers use 15 × 1000 = 15000 ms, the hotspot wait
        // uses (15 + 3) × 1000 = 18000 ms, and each protocol gets the same number as its timeout.
        timeoutInterval = 15;
        connectionType = ConnectionType.NO_CONNECTION;

        m_clsConnectingWifiInfo = new ConnectingWifiInfo();
    }

    /**
     * Release connection
     */
    @Override
    public void release() {
        LogManager.Debug(RUdpConnection.class, "release");
        // Ends a connect() call that is still polling in its wait loop.
        isBlockConnect = false;
        dstHost = null;
        if( virtualTcpProtocol != null )
            virtualTcpProtocol.release();
        virtualTcpProtocol = null;
        exception = null;
        wifiStateReceiver = null;
        // The flow loop stops at its next check. The communication thread only notices once
        // receive() returns, which closing the socket below forces.
        if (connectionFlowThread != null)
            connectionFlowThread.interrupt();
        if (communicationThread != null)
            communicationThread.interrupt();

        m_clsConnectingWifiInfo = null;
        // The timer must be stopped before globalContext is cleared. This step is skipped when
        // neither the listener nor the hotspot step ever stored a context.
        if (globalContext != null) {
            StopTimerForWifiTimeOut(globalContext);
        }


        // Drops a pending runnableWifi and any other posts; the next connect() creates a new
        // handler.
        if (handlerWifi != null) {
            handlerWifi.removeCallbacksAndMessages(null);
            handlerWifi = null;
        }
        globalContext = null;

        // Closing the socket makes a blocked receive() throw, so the communication thread leaves
        // its loop.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        runnableWifi = null;
    }

    /**
     * Get connection type
     *
     * @return Connection type
     */
    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public boolean connect() {
        // Always fails; connecting needs the overload that takes a Context and a QR code.
        return false;
    }

    /**
     * Connect
     *
     * @param c    Context
     * @param code Connection QR code data
     * @return Is connect or not
     */
    @Override
    public boolean connect(final Context c, ConnectionQRCode code) {
        // Preconditions: c must be an Activity, because it is cast for runOnUiThread, and the code
        // must list at least one host address.
        if(c == null) {
            LogManager.ErrorLog(getClass(), "RUdpConnection::connect , c == null");
            return false;
        }
        if(code == null) {
            LogManager.ErrorLog(getClass(), "RUdpConnection::connect , code == null");
            return false;
        }
        if(code.iplist.size() <= 0) {
            LogManager.ErrorLog(getClass(), "RUdpConnection::connect , code.iplist.size() <= 0");
            return false;
        }

        // Handler() binds to the Looper of the thread that creates it, so it is made on the UI
        // thread; timer runnables posted later through runOnUiThread queue behind it.
        if (handlerWifi == null) {
            ((Activity)c).runOnUiThread(new Runnable() {
                public void run() {
                    handlerWifi = new Handler();
                }
            });
        }
        // Only one connect at a time: a second call while CONNECTING or CONNECTED is rejected.
        if (state != ConnectionState.DISCONNECTED) {
            LogManager.Debug(RUdpConnection.class, "state != ConnectionState.DISCONNECTED --> return");
            return false;
        }
        // An old communication thread may still sit in receive(), which interrupt() does not wake;
        // closing its socket does. close() has closed the socket too. A closed socket cannot be
        // used again, so a new one is taken.
        if (communicationThread != null && socket != null) {
            socket.close();
        }
        if (socket != null && socket.isClosed()) {
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                onException(e);
                return false;
            }
        }

        //check Mobile static IP used last time error
        checkStaticIPSetting(c);


        // Reset here, so only a close() that arrives during the Wi-Fi preparation below aborts
        // this call.
        m_bClosed = false;
        WifiManager clsWifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        if ( clsWifiManager == null )
        {
            LogManager.ErrorLog(getClass(), "RUdpConnection::connect , clsWifiManager == null , return false" );
            return false;
        }

        // is wifi Enabled
        boolean bWifiAPEnabled = IsWifiAPStateEnabled(clsWifiManager);

        LogManager.Debug(RUdpConnection.class, "WifiEnabled=" + clsWifiManager.isWifiEnabled() + ",bWifiAPEnabled = " + bWifiAPEnabled);

        // Neither Wi-Fi nor the phone's hotspot is on. Wi-Fi is switched on and the flow waits.
        // OpenWifi sets WAITING_CHANGE_WIFI_SETTING; the receiver then starts the echo once any
        // network connects, or the timer pushes the flow to ECHO_TIMEOUT.
        if (!clsWifiManager.isWifiEnabled() && !bWifiAPEnabled ) {

            LogManager.Debug(RUdpConnection.class, "TRY Just Open WIFI");

            LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_CHANGE_WIFI_SETTING");
            onConnectingInfo( ConnectingInfoStatus.TRY_OPEN_WIFI );
            if ( false == OpenWifi( c ) )
            {
                onConnectingInfo( ConnectingInfoStatus.OPEN_WIFI_FAILED );
                LogManager.ErrorLog(RUdpConnection.class, "failed to open wifi.");
                return false;
            }
            // The timer is started before the listener, and the listener gets the sentinel SSID so
            // any network counts.
            StartTimerForWifiTimeOut(c);
            startWifiStateChangeListener(c, SSID_FOR_TRY_OPEN_WIFI);
        }
        else {
            // A network ID other than -1 means the phone is on some network, so the echo starts at
            // once over it.
            if (isLink2Wifi(clsWifiManager) )
            {
                LogManager.Debug(RUdpConnection.class, "Directly Connecting");
                state = ConnectionState.CONNECTING;
                LogManager.Debug(RUdpConnection.class, "START_ECHO_PROCESS-1");
                connectionFlow = ConnectionFlow.START_ECHO_PROCESS;
                connectionType = ConnectionType.DIRECTLY;
            }
            else {
                // Wi-Fi is on but not associated, or only the hotspot is on. The flow waits up to
                // the timeout for any network before the fallback chain begins.
                LogManager.Debug(RUdpConnection.class, "Wi-fi enabled but not linked --> wait...");
                connectionType = ConnectionType.DIRECTLY;
                connectionFlow = ConnectionFlow.WAITING_CHANGE_WIFI_SETTING;
                StartTimerForWifiTimeOut(c);
                startWifiStateChangeListener(c, SSID_FOR_TRY_OPEN_WIFI);
            }


        }

        // close() sets m_bClosed, so a close during the steps above ends the call here, before any
        // thread starts.
        if(m_bClosed) {
            LogManager.Debug(RUdpConnection.class, "connect is interrupted --> return");
            return false;
        }

        // Holds the wait loop at the end of connect(). It is cleared by onConnected, by a
        // connectToHost exception, and by close() or release().
        isBlockConnect = true;
        exception = null;

        onConnectingInfo(ConnectingInfoStatus.WIFI_CONNECTING);

        // Each listed address gets its own echo, all on the same connectionPort, and the first one
        // to answer wins.
        final int ipListCount = code.iplist.size();
        final EchoProtocol[] echoProtocols = new EchoProtocol[ipListCount];
        for (int i = 0; i < ipListCount; i++) {
            final InetAddress host = code.iplist.get(i);
            final int port = code.connectionPort;
            echoProtocols[i] = new EchoProtocol() {
                @Override
                public void onException(EchoProtocol echoProtocol, Exception e) {
                    // A failing echo stops only itself. The flow gives up on echo only when every
                    // echo in the array reports IsEchoFailed; for example, two failures out of
                    // three leave it waiting.
                    echoProtocol.stop();
                    // Callbacks that arrive after the flow has moved on have no effect.
                    if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                        LogManager.Debug(RUdpConnection.class, "echoProtocols onException");
                        boolean bAll = true;
                        for(EchoProtocol ep : echoProtocols) {
                            if( false ==  ep.IsEchoFailed())
                                bAll = false;
                        }
                        if( bAll )
                            connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                        return;
                    }
                }

                @Override
                public void onTimeout(EchoProtocol echoProtocol) {
                    // Same rule as onException: a single timeout waits for the others unless all
                    // of them have failed.
                    echoProtocol.stop();
                    if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                        LogManager.Debug(RUdpConnection.class, "echoProtocols onTimeout");
                        boolean bAll = true;
                        for(EchoProtocol ep : echoProtocols) {
                            if( false ==  ep.IsEchoFailed())
                                bAll = false;
                        }
                        if( bAll )
                            connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                        return;
                    }
                }

                @Override
                public void onEcho(EchoProtocol echoProtocol) {
                    // The first answer stops every echo, including the ones still sending.
                    for(EchoProtocol ep : echoProtocols) {
                        ep.stop();
                    }
                    if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                        LogManager.Debug(RUdpConnection.class, String.format("echoProtocols onEcho, host:%s, port:%d", host.getHostAddress(), port));
                        // The answering address and port become the target that TRY_CONNECTION
                        // passes to connectToHost.
                        dstHost = host;
                        dstPort = port;
                        connectionFlow = ConnectionFlow.TRY_CONNECTION;
                    } else {
                        // An answer that arrives after the flow has moved on is only logged, so it
                        // can't redirect a connection already under way.
                        LogManager.ErrorLog(RUdpConnection.class, String.format("connectionFlow[%d] != ConnectionFlow.WAITING_ECHO , echoProtocols onEcho, host:%s, port:%d", connectionFlow.ordinal(), host.getHostAddress(), port));
                    }
                }
            };
            echoProtocols[i].setTimeout(timeoutInterval);
        }

        // One punch attempt through the server named in the QR code. Each callback releases the
        // protocol first and changes the flow only while it is waiting for an echo.
        final PunchProtocol punchProtocol = new PunchProtocol() {
            @Override
            public void onTimeout(PunchProtocol punchProtocol) {
                this.release();
                if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                    LogManager.Debug(RUdpConnection.class, "punchProtocol onTimeout");
                    connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                }
            }

            @Override
            public void onEcho(InetAddress host, int port) {
                this.release();
                if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                    LogManager.Debug(RUdpConnection.class, "punchProtocol onEcho");
                    dstHost = host;
                    dstPort = port;
                    // The peer reported by the punch server becomes the connect target, just as a
                    // direct echo's address would.
                    connectionFlow = ConnectionFlow.TRY_CONNECTION;
                }
            }

            @Override
            public void onError() {
                this.release();
                if (connectionFlow == ConnectionFlow.WAITING_ECHO) {
                    LogManager.Debug(RUdpConnection.class, "punchProtocol onError");
                    // A punch error goes straight to the diagnostic instead of to another fallback
                    // route.
                    connectionFlow = ConnectionFlow.DIAGNOSTIC;
                }
            }
        };
        punchProtocol.setTimeout(timeoutInterval);

        if( virtualTcpProtocol != null ) {
            virtualTcpProtocol.release();
            virtualTcpProtocol = null;
        }

        // Callbacks from VirtualTcpProtocol update state and pass each event on to the subclass
        // callback of the same name.
        virtualTcpProtocol = new VirtualTcpProtocol() {
            @Override
            public void onConnecting(InetAddress remoteAddress, int remotePort) {
                LogManager.Debug(RUdpConnection.class, "onConnecting");
                state = ConnectionState.CONNECTING;
            }

            @Override
            public void onConnected(InetAddress remoteAddress, int remotePort) {
                LogManager.Debug(RUdpConnection.class, "onConnected");
                // State is set before the subclass hears onConnected, and isBlockConnect is
                // cleared afterwards, so connect() returns true only after the subclass has been
                // told.
                state = ConnectionState.CONNECTED;
                RUdpConnection.this.onConnected(remoteAddress, remotePort);
                isBlockConnect = false;

                //restore static ip and hotspot
                if (_iHotspotNetworkID >= 0)
                {
                    // A hotspot or Wi-Fi join leaves a network ID of 0 or more; once linked, all
                    // saved networks are enabled again.
                    restoreAllNetwork();
                }

            }

            @Override
            public void onConnectionTimeout(InetAddress remoteAddress, int remotePort) {
                LogManager.Debug(RUdpConnection.class, "onConnectionTimeout");
                // After TRY_CONNECTION the array entries are null, so stopping them throws; the
                // catch covers that case and any other failure while stopping.
                try {
                    for(EchoProtocol ep : echoProtocols) {
                        ep.stop();
                    }
                } catch (Exception e) {
                    ;
                }

                // DISCONNECTING is set before the subclass callback. If the subclass leaves it
                // unchanged, the timeout ends as a normal disconnect and onDisconnected is
                // reported.
                state = ConnectionState.DISCONNECTING;
                RUdpConnection.this.onConnectionTimeout();
                if (state == ConnectionState.DISCONNECTING) {
                    state = ConnectionState.DISCONNECTED;
                    RUdpConnection.this.onDisconnected(remoteAddress, remotePort);
                }
            }

            @Override
            public void onHostDisconnect(InetAddress remoteAddress, int remotePort, boolean isException) {
                LogManager.Debug(RUdpConnection.class, "onHostDisconnect");
                state = ConnectionState.DISCONNECTED;
                // Tells the reader to stop; it leaves its loop after its next receive() returns.
                RUdpConnection.this.communicationThread.interrupt();

                RUdpConnection.this.onHostDisconnect(remoteAddress, remotePort, isException);
            }

            @Override
            public void onDisconnectFromHost(InetAddress remoteAddress) {
                LogManager.Debug(RUdpConnection.class, "onDisconnectFromHost");
                state = ConnectionState.DISCONNECTED;
                RUdpConnection.this.onDisconnectFromHost(remoteAddress);
            }

            @Override
            public void onDisconnecting(InetAddress remoteAddress, int remotePort) {
                LogManager.Debug(RUdpConnection.class, "onDisconnecting");
                state = ConnectionState.DISCONNECTING;
                // Echoes are stopped as in onConnectionTimeout; the catch covers entries already
                // set to null.
                try {
                    if (echoProtocols != null) {
                        for(EchoProtocol ep : echoProtocols) {
                            ep.stop();
                        }
                    }
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public void onDisconnected(InetAddress remoteAddress, int remotePort) {
                LogManager.Debug(RUdpConnection.class, "onDisconnected");
                state = ConnectionState.DISCONNECTED;
                RUdpConnection.this.onDisconnected(remoteAddress, remotePort);
            }

            @Override
            public void onReceiveUdpData(InetAddress remoteAddress, int remotePort, byte[] data) {
                // Packets in AiwiProtocol format have a header of 14 bytes: byte 9 is the command
                // code, bytes 10 to 13 give the payload length, and the payload starts at byte 14.
                if (AiwiProtocol.isValidPacketData(data)) {
                    if (data.length < 14) {
                        LogManager.FrameworkLog(RUdpConnection.class, String.format("<WARNING> Packet too short [%d].", data.length));
                        return;
                    }
                    final byte commandCode = data[9];
                    final int dataLength = Tool.byteArrayToInt(data, 10, 4, false);
                    // The stated length must fit in what arrived. A 20-byte packet can carry at
                    // most 20 − 14 = 6 bytes of payload, so a stated length of 7 is rejected.
                    if (dataLength > data.length - 14) {
                        LogManager.FrameworkLog(RUdpConnection.class, String.format("<WARNING> Data length [%d] exceeds packet size [%d].", dataLength, data.length));
                        return;
                    }
                    byte[] contentData = null;
                    // A length of zero or less leaves contentData null, and nothing is copied.
                    if (dataLength > 0) {
                        contentData = new byte[dataLength];
                    }
                    if (contentData != null) {
                        System.arraycopy(data, 14, contentData, 0, dataLength);
                    }
                    // Only code 1, the keep-alive acknowledgement, is acted on. The codes listed
                    // next are accepted silently. Any other value is logged, including the
                    // negative values a signed byte gives for 128 to 255.
                    switch (commandCode) {
                        case 1:
                            RUdpConnection.this.onKeepAliveAck();
                            break;
                        // Known command codes that need no handling here
                        case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                        case 9: case 10: case 11: case 12: case 13: case 14: case 15:
                        case 16: case 17: case 18: case 19: case 20: case 21: case 22:
                        case 23: case 24:
                        case 26: case 27: case 28: case 29: case 30: case 31: case 32:
                        case 33: case 34: case 35: case 36: case 37:
                        case 39:
                        case 45: case 46: case 47:
                            break;
                        default:
                            LogManager.FrameworkLog(RUdpConnection.class, String.format("<WARNING> Command code [%d] is not defined.", commandCode));
                            break;
                    }
                }
            }

            @Override
            public void onRecvFileProgress(int iTotalBytes, int iCurBytes) {
                RUdpConnection.this.onRecvFileProgress(iTotalBytes, iCurBytes);
            }
        };
        // Uses the same timeoutInterval as the echo and punch protocols.
        virtualTcpProtocol.setConnectionTimeout(timeoutInterval);

        LogManager.Debug(ProtocolManager.class, "7. interrupt and free connection flow thread");
        // A flow thread from an earlier call is told to stop before a new one is built; its loop
        // checks the interrupt flag on every pass.
        if (connectionFlowThread != null) {
            LogManager.Debug(RUdpConnection.class, String.format("22222 interrupt thread:%s", connectionFlowThread.getName()));
            connectionFlowThread.interrupt();
        }
        connectionFlowThread = null;
        LogManager.Debug(ProtocolManager.class, "8. create connection flow thread");
        // The flow thread reads connectionFlow in a loop and acts on the active states. Callbacks,
        // the receiver and the timer write connectionFlow from other threads.
        connectionFlowThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogManager.Debug(RUdpConnection.class, String.format("begin %s", Thread.currentThread().getName()));
                // Local try flags record which fallback routes ECHO_TIMEOUT has already used in
                // this connect call; each route runs at most once, except the hotspot, which gets
                // two attempts.
                boolean tryOpenWifiOfAPCase = false;
                boolean tryConnectGameZoneOfAPCase = false;
                boolean tryConnectGameZoneOfAPCase2 = false;
                boolean tryConnectToWifi = false;
                boolean tryConnectToAdHoc = false;
                boolean tryConnectToHotspot = false;
                boolean tryConnectToHotspot2 = false;
                boolean tryPunch = false;

                while (!Thread.currentThread().isInterrupted()) {


                    switch (connectionFlow) {
                        // Nothing to do while Wi-Fi changes; the loop keeps spinning until another
                        // thread sets a new flow.
                        case WAITING_CHANGE_WIFI_SETTING:
                            break;

                        case START_ECHO_PROCESS:
                            LogManager.Debug(RUdpConnection.class, "START_ECHO_PROCESS-2");
                            // Set before the echoes start, because their callbacks only take
                            // effect while the flow is WAITING_ECHO.
                            connectionFlow = ConnectionFlow.WAITING_ECHO;
                            LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_ECHO");
                            for (int i = 0; i < ipListCount; i++) {
                                if (echoProtocols[i] != null) {
                                    // Calling stop() before start() lets a repeated echo round
                                    // reuse each protocol.
                                    echoProtocols[i].stop();
                                    echoProtocols[i].start(socket, code.iplist.get(i),  code.connectionPort);
                                }
                            }
                            break;

                        // Fallback order. If the phone's hotspot was on, the flow first retries a
                        // direct echo and then opens Wi-Fi. After that come the ad hoc marker, up
                        // to two hotspot attempts, the host's Wi-Fi, a punch and finally the
                        // diagnostic. A step whose QR code data is missing leaves the flow at
                        // ECHO_TIMEOUT, so the next pass moves to the following step.
                        case ECHO_TIMEOUT:

                            // Stops any pending timeout so it can't fire into the step chosen
                            // below.
                            StopTimerForWifiTimeOut(c);
                            LogManager.Debug(RUdpConnection.class, "ECHO_TIMEOUT");
                            boolean bConnectGameZone = false;
                            // Only when the phone's hotspot was on at connect(): the first timeout
                            // retries the echo directly, with a fresh timer.
                            if (!tryConnectGameZoneOfAPCase && bWifiAPEnabled)
                            {
                                if ( !tryConnectGameZoneOfAPCase )
                                {
                                    LogManager.Debug(RUdpConnection.class, "Mobile hotspot : Directly Connecting(2)");
                                    bConnectGameZone = true;
                                    tryConnectGameZoneOfAPCase = true;
                                }
                                else if ( !tryConnectGameZoneOfAPCase2 )
                                {
                                    tryConnectGameZoneOfAPCase2 = true;
                                }
                                else {
                                    LogManager.Debug(RUdpConnection.class, "ECHO_TIMEOUT , tryConnectGameZoneOfAPCase else");
                                }

                                if ( bConnectGameZone )
                                {
                                    state = ConnectionState.CONNECTING;
                                    LogManager.Debug(RUdpConnection.class, "START_ECHO_PROCESS-3");
                                    connectionFlow = ConnectionFlow.START_ECHO_PROCESS;
                                    connectionType = ConnectionType.DIRECTLY;
                                    StartTimerForWifiTimeOut(c);
                                }
                                else if ( code.isMobileCreateHotspot )
                                {
                                    connectionFlow = ConnectionFlow.DIAGNOSTIC;
                                    LogManager.Debug(RUdpConnection.class, "Mobile hotspot : connect failed 2 times, connectionFlow=DIAGNOSTIC");
                                }
                            }
                            else if ( !tryOpenWifiOfAPCase && bWifiAPEnabled )
                            {
                                // Second route when the hotspot is on: Wi-Fi is switched on and
                                // the flow waits for any network, as connect() does when both
                                // radios are off.
                                tryOpenWifiOfAPCase = true;


                                LogManager.Debug(RUdpConnection.class, "tryOpenWifiOfAPCase");
                                LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_CHANGE_WIFI_SETTING");
                                onConnectingInfo ( ConnectingInfoStatus.TRY_OPEN_WIFI );
                                if ( false == OpenWifi( c ) )
                                {
                                    onConnectingInfo ( ConnectingInfoStatus.OPEN_WIFI_FAILED );
                                    LogManager.Debug(RUdpConnection.class, "Wi-Fi exit , (connectionFlow=DIAGNOSTIC)");
                                    connectionFlow = ConnectionFlow.DIAGNOSTIC;
                                }
                                else
                                {
                                    onConnectingInfo ( ConnectingInfoStatus.WIFI_CONNECTING );
                                    StartTimerForWifiTimeOut(c);
                                    startWifiStateChangeListener(c, SSID_FOR_TRY_OPEN_WIFI);
                                }
                            }
                            else if (!tryConnectToAdHoc) {
                                // The ad hoc step only records the type. The flow stays
                                // ECHO_TIMEOUT, so the next pass goes on to the hotspot step.
                                tryConnectToAdHoc = true;
                                LogManager.Debug(RUdpConnection.class, "ANDROID NOT SUPPORT ADHOC");
                                connectionType = ConnectionType.ADHOC;
                            } else if (tryConnectToHotspot && tryConnectToHotspot2) {
                                if (!tryConnectToWifi) {
                                    tryConnectToWifi = true;

                                    StopTimerForWifiTimeOut(c);

                                    // Static IP changes made for the hotspot are undone, and
                                    // networks re-enabled, before another network is joined.
                                    RestoreStaticIPInfo();


                                    // Needs the host to be on Wi-Fi with encryption and a
                                    // password. Otherwise the flow stays ECHO_TIMEOUT and the next
                                    // pass tries the punch.
                                    if (code.isWifiConnected &&
                                            (code.wifiEncryptionType != AIWifiManager.ENCRYPTION_NONE) &&
                                             (code.wifiEncryptionType != 0) &&
                                              (code.wifiPassword.length() != 0))
                                    {
                                        LogManager.Debug(RUdpConnection.class, "TRY WIFI");
                                        connectionType = ConnectionType.WIFI_AP;

                                        //Connect to GameZone Wi-Fi :
                                        connectionFlow = ConnectionFlow.WAITING_CHANGE_WIFI_SETTING;
                                        LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_CHANGE_WIFI_SETTING");
                                        onConnectingInfo(ConnectingInfoStatus.GAMEZONE_WIFT_CONNECTING);
                                        ((Activity)c).runOnUiThread(new Runnable() {
                                            public void run() {
                                                reAttemptToConnectionCount = 0;

                                                LogManager.Debug(RUdpConnection.class, String.format("wifiSSID:%s, wifiEncryptionType:%d", code.wifiSSID, code.wifiEncryptionType));
                                                AINetworkDevice clsAINetworkDevice = new AINetworkDevice();
                                                clsAINetworkDevice.setSSID(code.wifiSSID);
                                                clsAINetworkDevice.setPassword(code.wifiPassword);
                                                clsAINetworkDevice.setEncryptionType(code.wifiEncryptionType);
                                                AIWifiManager aiWifiManager = new AIWifiManager((WifiManager) c.getSystemService(Context.WIFI_SERVICE), globalContext);
                                                aiWifiManager.setWifiEnabled(true, TIME_OPENCLOSE_WIFI);


                                                int iNetworkID = aiWifiManager.connectNetwork(clsAINetworkDevice);
                                                aiWifiManager.release();
                                                clsAINetworkDevice.release();
                                                // A result of -1 sends the flow straight back to
                                                // ECHO_TIMEOUT, so the next route is tried.
                                                if(iNetworkID == -1)
                                                {
                                                    connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                                                }
                                                else {
                                                    // Stored so the restore steps re-enable all networks
                                                    // later; the listener then waits for this SSID.
                                                    _iHotspotNetworkID = iNetworkID;
                                                    m_clsConnectingWifiInfo.NetworkID = iNetworkID;
                                                    StartTimerForWifiTimeOut(c);
                                                    startWifiStateChangeListener(c, code.wifiSSID);
                                                }
                                            }
                                        });
                                    }//isWifiConnected
                                }//!tryConnectToWifi
                                else if(!tryPunch) {

                                    // Static IP settings and disabled networks are put back before
                                    // the punch reconnects Wi-Fi.
                                    RestoreStaticIPInfo();

                                    tryPunch = true;
                                    StopTimerForWifiTimeOut(c);
                                    // Without punch support in the QR code, this route ends here:
                                    // CANNOT_PUNCH is reported and run() returns, so the flow
                                    // thread ends without running the lines after its loop.
                                    if (!code.isCanPunch) {
                                        onConnectingInfo(ConnectingInfoStatus.CANNOT_PUNCH);
                                        return;
                                    }

                                    connectionType = ConnectionType.PUNCH;
                                    connectionFlow = ConnectionFlow.WAITING_CHANGE_WIFI_SETTING;
                                    LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_CHANGE_WIFI_SETTING");
                                    onConnectingInfo(ConnectingInfoStatus.PUNCH_CONNECTING);
                                    ((Activity)c).runOnUiThread(new Runnable() {
                                        public void run() {
                                            StartTimerForWifiTimeOut(c);
                                            WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                                            // Disconnects, then reconnects to the last network the
                                            // receiver saw connected, or reassociates when none
                                            // was seen, so that a new CONNECTED broadcast arrives.
                                            wifiManager.disconnect();

                                            if (m_clsConnectingWifiInfo.LastSuccessNetworkID != -1) {
                                                LogManager.Debug(RUdpConnection.class, "connect networkid=" + m_clsConnectingWifiInfo.LastSuccessNetworkID);
                                                wifiManager.enableNetwork(m_clsConnectingWifiInfo.LastSuccessNetworkID, true);
                                                wifiManager.reconnect();
                                            } else {
                                                wifiManager.reassociate();
                                            }
                                            StartTimerForWifiTimeOut(c);
                                            // A null SSID tells the receiver to start the punch on
                                            // any connected network.
                                            startWifiStateChangeListener(c, null);
                                        }
                                    });
                                } else {
                                    // Every route has been tried.
                                    connectionFlow = ConnectionFlow.DIAGNOSTIC;
                                    LogManager.Debug(RUdpConnection.class, "connectionFlow=DIAGNOSTIC");
                                }

                            } else {
                                // Hotspot attempts: the first pass sets tryConnectToHotspot and
                                // the second sets tryConnectToHotspot2.
                                StopTimerForWifiTimeOut(c);
                                if (!tryConnectToHotspot) {
                                    LogManager.Debug(RUdpConnection.class, "TRY HOTSPOT --1 ");
                                    tryConnectToHotspot = true;
                                } else if (!tryConnectToHotspot2)
                                {
                                    LogManager.Debug(RUdpConnection.class, "TRY HOTSPOT --2 ");
                                    tryConnectToHotspot2 = true;
                                }

                                // Same requirement as the Wi-Fi step. Without an encrypted,
                                // password-protected hotspot the flow stays ECHO_TIMEOUT; the next
                                // pass makes the second attempt and then moves on.
                                if (code.isHotspotEnabled &&
                                        (code.hotspotEncryptionType != AIWifiManager.ENCRYPTION_NONE) &&
                                        (code.hotspotEncryptionType != 0) &&
                                        (code.hotspotPassword.length() != 0)) {

                                    StartTimerForWifiTimeOut(c);
                                    startWifiStateChangeListener(c, code.hotspotSSID);
                                    connectionType = ConnectionType.HOTSPOT;
                                    connectionFlow = ConnectionFlow.WAITING_CHANGE_WIFI_SETTING;
                                    LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_CHANGE_WIFI_SETTING");
                                    onConnectingInfo( ConnectingInfoStatus.HOTSPOT_CONNECTING);

                                    // For device types below DEVICE_TYPE_STB, the first attempt
                                    // also gives the phone a fixed IP in the hotspot's subnet; the
                                    // second attempt leaves the settings as they are.
                                    if( !tryConnectToHotspot2 && code.deviceType < Tool.DEVICE_TYPE_STB )
                                    {
                                        LogManager.Debug(RUdpConnection.class, "Change Static IP" );
                                        try
                                        {

                                            String sGameZoneHotspotIP = code.iplist.get(0).getHostAddress();
                                            //code.iplist.get(0) --> GameZone hotspot IP
                                            String sMobileStaticIP = sGameZoneHotspotIP + "1";
                                            // The last octet is replaced by the player's suffix: a
                                            // hotspot at a.b.c.1 gives a.b.c.37 for player index 0
                                            // and a.b.c.57 for any other index. If no dot is found
                                            // after position 0, the hotspot address with "1"
                                            // appended is used.
                                            int iPos = sGameZoneHotspotIP.lastIndexOf(".");
                                            if ( iPos > 0 )
                                            {
                                                if ( code.PlayerIndex == 0 )
                                                    sMobileStaticIP = sGameZoneHotspotIP.substring(0, iPos ) + STATIC_IP_SUFFIX_1P;
                                                else
                                                    sMobileStaticIP = sGameZoneHotspotIP.substring(0, iPos ) + STATIC_IP_SUFFIX_2P;
                                            }

                                            //get values，for restored
                                            globalContext = c;
                                            // The current values are saved before anything is
                                            // written, so RestoreStaticIPInfo can put them back;
                                            // the flag makes that restore happen only once.
                                            m_bUpdateStaticIPInfo = true;
                                            m_sWIFI_STATIC_IP = Settings.System.getString( c.getContentResolver(), Settings.System.WIFI_STATIC_IP);
                                            m_sWIFI_STATIC_DNS1 =Settings.System.getString( c.getContentResolver(), Settings.System.WIFI_STATIC_DNS1);
                                            m_sWIFI_STATIC_GATEWAY =Settings.System.getString( c.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY);
                                            m_sWIFI_STATIC_NETMASK =Settings.System.getString( c.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK);
                                            m_sWIFI_USE_STATIC_IP =Settings.System.getString( c.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP);

                                            //Now for set
                                            Settings.System.putString( c.getContentResolver(), Settings.System.WIFI_STATIC_IP, sMobileStaticIP);
                                            Settings.System.putString( c.getContentResolver(), Settings.System.WIFI_STATIC_DNS1, sGameZoneHotspotIP);
                                            Settings.System.putString( c.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, sGameZoneHotspotIP);
                                            Settings.System.putString( c.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK, "255.255.255.0");
                                            Settings.System.putString( c.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, "1");

                                        }
                                        catch (Exception ex )
                                        {
                                            // A failure while reading or writing the settings is
                                            // only logged, and the join goes ahead.
                                            LogManager.Debug(RUdpConnection.class, ex.toString() );
                                        }
                                    }//!tryConnectToHotspot2 && code.deviceType < Tool.DEVICE_TYPE_STB
                                    // The first attempt joins the hotspot; a second attempt reuses
                                    // the stored network ID and only waits again.
                                    if( _iHotspotNetworkID < 0 )
                                    {
                                        reAttemptToConnectionCount = 0;

                                        AINetworkDevice clsAINetworkDevice = new AINetworkDevice();

                                        LogManager.Debug(RUdpConnection.class, String.format("hotspotSSID:%s, hotspotEncryptionType:%d", code.hotspotSSID, code.hotspotEncryptionType));
                                        clsAINetworkDevice.setSSID(code.hotspotSSID);
                                        clsAINetworkDevice.setPassword(code.hotspotPassword);
                                        clsAINetworkDevice.setEncryptionType(code.hotspotEncryptionType);
                                        AIWifiManager aiWifiManager = new AIWifiManager((WifiManager) c.getSystemService(Context.WIFI_SERVICE), globalContext);
                                        aiWifiManager.setWifiEnabled(true, TIME_OPENCLOSE_WIFI);
                                        _iHotspotNetworkID =  aiWifiManager.connectNetwork( clsAINetworkDevice);
                                        aiWifiManager.release();
                                        clsAINetworkDevice.release();
                                        // A result of -1 means nothing was joined; the next pass
                                        // makes the second attempt.
                                        if(_iHotspotNetworkID == -1)
                                        {
                                            connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                                        }
                                        else
                                        {
                                            m_clsConnectingWifiInfo.NetworkID = _iHotspotNetworkID;
                                            // Hotspot joins get three extra seconds: 18000 ms with
                                            // the default of 15.
                                            StartTimerForWifiTimeOut(c, (timeoutInterval + 3)*1000);
                                            startWifiStateChangeListener(c, code.hotspotSSID);
                                        }
                                    }
                                    else//if( _iHotspotNetworkID < 0 )
                                    {
                                        m_clsConnectingWifiInfo.NetworkID = _iHotspotNetworkID;
                                        StartTimerForWifiTimeOut(c, (timeoutInterval + 3)*1000);
                                        startWifiStateChangeListener(c, code.hotspotSSID);
                                    }
                                }//isHotspotEnabled
                            }
                            break;


                        // Wi-Fi is back after the punch step's reconnect. The receiver is removed
                        // before the punch starts, so it can't change the flow during the punch.
                        case START_PUNCH_PROCESS:
                            LogManager.Debug(RUdpConnection.class, "TRY PUNCH");
                            if (globalContext != null && wifiStateReceiver != null) {
                                globalContext.unregisterReceiver(wifiStateReceiver);
                                wifiStateReceiver = null;
                            }
                            connectionFlow = ConnectionFlow.WAITING_ECHO;
                            LogManager.Debug(RUdpConnection.class, "connectionFlow=WAITING_ECHO");
                            if (code.isCanPunch) {
                                punchProtocol.stop();
                                punchProtocol.start(socket, code.transactionId, code.punchServerIpAddress, code.punchServerPort);
                            } else {
                                connectionFlow = ConnectionFlow.DIAGNOSTIC;
                                LogManager.Debug(RUdpConnection.class, "connectionFlow=DIAGNOSTIC");
                            }
                            break;

                        // An echo or punch has answered: the flow hands over to VirtualTcpProtocol
                        // and ends.
                        case TRY_CONNECTION:
                            StopTimerForWifiTimeOut(c);
                            LogManager.Debug(RUdpConnection.class, "TRY_CONNECTION");
                            for (int i = 0; i < ipListCount; i++) {
                                if (echoProtocols[i] != null) {
                                    echoProtocols[i].stop();
                                    echoProtocols[i].release();
                                }
                            }
                            punchProtocol.stop();
                            punchProtocol.release();

                            // connectToHost runs on its own daemon thread. An exception is stored
                            // and releases connect()'s wait, and connect() then reports it and
                            // closes.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    LogManager.Debug(RUdpConnection.class, String.format("begin %s", Thread.currentThread().getName()));
                                    try {
                                        virtualTcpProtocol.connectToHost(socket, dstHost, dstPort);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        exception = e;
                                        isBlockConnect = false;
                                    }
                                    LogManager.Debug(RUdpConnection.class, String.format("end of %s", Thread.currentThread().getName()));
                                }
                            });
                            thread.setDaemon(true);
                            thread.setName("connectToHostThread");
                            thread.start();

                            // Entries are set to null so the communication thread stops passing
                            // echo packets to them.
                            for (int i = 0; i < ipListCount; i++) {
                                if (echoProtocols[i] != null) {
                                    echoProtocols[i].release();
                                    echoProtocols[i] = null;
                                }
                            }
                            // Interrupting its own thread makes this the last pass of the loop.
                            Thread.currentThread().interrupt();
                            break;

                        // Reached when every route has failed or a punch error has arrived.
                        case DIAGNOSTIC:

                            RestoreStaticIPInfo();

                            StopTimerForWifiTimeOut(c);
                            LogManager.Debug(RUdpConnection.class, "DIAGNOSTIC");
                            diagnostic(c, code);
                            Thread.currentThread().interrupt();
                            try {
                                // Also stops the reader; the catch covers a communication thread
                                // that is already gone.
                                RUdpConnection.this.communicationThread.interrupt();
                            } catch (Exception e) {
                                ;
                            }
                            break;

                        case END_FLOW:

                            RestoreStaticIPInfo();

                            LogManager.Debug(RUdpConnection.class, "END_FLOW");
                            LogManager.Debug(RUdpConnection.class, String.format("11111 interrupt thread:%s", Thread.currentThread().getName()));
                            Thread.currentThread().interrupt();
                            break;
                        default:
                            break;
                    }
                    // The loop keeps polling, yielding on each pass, rather than blocking until
                    // something changes.
                    Thread.yield();
                }
                connectionFlowThread = null;
                LogManager.Debug(RUdpConnection.class, String.format("end of %s", Thread.currentThread().getName()));
            }
        });

        connectionFlowThread.setDaemon(true);
        connectionFlowThread.setName("ConnectionFlow");
        connectionFlowThread.start();

        LogManager.Debug(ProtocolManager.class, "9. interrupt and free aiwi socket thread");
        if (communicationThread != null) {
            // This spins until the old thread sets communicationThread to null as its last act.
            // Since that thread sits in receive(), it only gets there after a packet arrives or
            // the socket is closed, which the start of connect() has done.
            while(communicationThread != null) {
                communicationThread.interrupt();
            }
        }

        communicationThread = null;
        LogManager.Debug(ProtocolManager.class, "10. create aiwi socket thread");
        // Reads every datagram on the shared socket and routes it by format, checking virtual TCP
        // first, then punch, then echo.
        communicationThread = new Thread(new Runnable() {
            public void run() {
                LogManager.Debug(RUdpConnection.class, String.format("begin %s", Thread.currentThread().getName()));
                // 65535 − 28 = 65507 bytes, enough for the largest UDP payload over IPv4.
                final int bufferLength = 0xFFFF - 28;
                byte[] buffer = new byte[bufferLength];
                while (!Thread.currentThread().isInterrupted()) {
                    // A new packet on each pass resets the length to the whole buffer, while the
                    // buffer itself is reused.
                    DatagramPacket dataPack = new DatagramPacket(buffer, buffer.length);
                    try {

                        socket.receive(dataPack);

                    } catch (IOException e) {
                        // receive() throws once close(), release() or the next connect() closes
                        // the socket, and that ends this loop.
                        LogManager.Debug(RUdpConnection.class, "interrupt socket thread........");
                        Thread.currentThread().interrupt();
                        break;
                    }
                    try {
                        byte[] recvBuffer = dataPack.getData();
                        // Only the received bytes are copied, so each handler sees the exact
                        // datagram length.
                        byte[] desBuffer = new byte[dataPack.getLength()];
                        System.arraycopy(recvBuffer, 0, desBuffer, 0, desBuffer.length);
                        if (VirtualTcpProtocol.isValidPacketData(desBuffer)) {
                            virtualTcpProtocol.handleData(socket, desBuffer);
                        } else if (PunchProtocol.isValidPacketData(desBuffer)) {
                            LogManager.Debug(RUdpConnection.class, String.format("PunchProtocol packet, address:%s, port:%d", dataPack.getAddress(), dataPack.getPort()));
                            if (punchProtocol != null) {
                                punchProtocol.handleData(socket, desBuffer);
                            }
                        } else if (EchoProtocol.isValidPacketData(desBuffer)) {
                            LogManager.Debug(RUdpConnection.class, String.format("EchoProtocol packet, address:%s, port:%d", dataPack.getAddress(), dataPack.getPort()));
                            // Each echo is offered the packet in turn until one claims it by
                            // returning true; null entries, left by TRY_CONNECTION, are skipped.
                            for (int i = 0; i < ipListCount; i++) {
                                if (echoProtocols[i] != null) {
                                    boolean ret = echoProtocols[i].handleData(socket, desBuffer);
                                    if (ret) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            LogManager.Debug(RUdpConnection.class, String.format("Invalid packet."));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                LogManager.Debug(RUdpConnection.class, "free communication thread");
                // Clearing this field lets the spin wait in a later connect() go ahead.
                communicationThread = null;


                LogManager.Debug(RUdpConnection.class, "exit aiwi socket thread!!!");

                LogManager.Debug(RUdpConnection.class, String.format("end of %s", Thread.currentThread().getName()));
            }
        });
        communicationThread.setDaemon(true);
        communicationThread.setName("CommunicationThread");
        communicationThread.start();

        // Polls every 20 ms until isBlockConnect is cleared; an interruption is logged and the
        // wait goes on.
        while (isBlockConnect) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An exception stored by the connect thread fails the call and tears the connection down.
        if (exception != null) {
            onException(exception);
            close();
            return false;
        }
        // The wait has ended without a stored exception. close() or release() end it too, and
        // then nothing connected.
        if (state != ConnectionState.CONNECTED) {
            return false;
        }
        state = ConnectionState.CONNECTED;
        return true;
    }

    /**
     * Write data to the connected host
     *
     * @param data       Data
     * @param offset     Data beginning index
     * @param length     Data length
     * @param isReliable Send reliably or not
     * @throws Exception
     */
    @Override
    public void write(final byte[] data, final int offset, final int length, boolean isReliable) throws Exception {
        // Writing needs an established connection; every other state throws.
        if (state != ConnectionState.CONNECTED) {
            throw new Exception(
                    "Socket is not connect to any host.");
        }
        // Reliable data goes through writeReliableData and everything else through writeData, both
        // over the shared socket.
        if (isReliable) {
            virtualTcpProtocol.writeReliableData(socket, data, offset, length);
        } else {
            virtualTcpProtocol.writeData(socket, data, offset, length);
        }
    }

    /**
     * Read data
     *
     * @param buffer   Data buffer
     * @param bCommand Command code
     * @throws Exception
     */
    @Override
    public void read(final byte[] buffer, byte bCommand) throws Exception {
        // Delegates to the VirtualTcpProtocol built by the latest connect().
        virtualTcpProtocol.readData(buffer, bCommand);
    }

    /**
     * Close connection
     */
    @Override
    public void close() {
        LogManager.Debug(RUdpConnection.class, "-- close()");
        // If connect() is still preparing Wi-Fi, it sees this flag and returns false.
        m_bClosed = true;
        LogManager.ErrorLog(getClass(), "(2-4-1)");

        // Puts back the static IP settings and re-enables networks while _iHotspotNetworkID still
        // holds the joined network.
        RestoreStaticIPInfo();

        // Reset after the restore, so the next connect() joins the hotspot again.
        _iHotspotNetworkID = -1;

        LogManager.ErrorLog(getClass(), "(2-4-2)");
        LogManager.ErrorLog(getClass(), "(2-4-3)");
        // Stops the flow thread's loop before the link is closed underneath it.
        if (connectionFlowThread != null)
            connectionFlowThread.interrupt();
        LogManager.ErrorLog(getClass(), "(2-4-4)");
        try {
            virtualTcpProtocol.close(socket);

        } catch (IOException e) {
            onException(e);
        }
        LogManager.ErrorLog(getClass(), "(2-4-5)");
        // The receiver is unregistered through the context it was registered with; a later
        // listener call then registers a new one.
        if (wifiStateReceiver != null) {
            if (globalContext != null)
                globalContext.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        // Ends a connect() waiting in its loop; with state DISCONNECTED, that call then returns
        // false.
        isBlockConnect = false;
        state = ConnectionState.DISCONNECTED;
        LogManager.ErrorLog(getClass(), "(2-4-6)");
        // Closing the socket makes the reader's receive() throw, so the thread exits; connect()
        // takes a new socket next time.
        if (socket != null) {
            socket.close();
        }
    }

    private void RestoreStaticIPInfo() {

        // A network ID of 0 or more means a hotspot or Wi-Fi join took place, so all networks are
        // enabled again.
        if (_iHotspotNetworkID >= 0) {
            restoreAllNetwork();
        }

        // Writes back the values saved by the hotspot step. If an exception occurs the flag stays
        // set, so a later call tries again.
        if ( m_bUpdateStaticIPInfo && globalContext != null ) {
            try {
                Settings.System.putString(globalContext.getContentResolver(), Settings.System.WIFI_STATIC_IP, m_sWIFI_STATIC_IP);
                Settings.System.putString(globalContext.getContentResolver(), Settings.System.WIFI_STATIC_DNS1, m_sWIFI_STATIC_DNS1);
                Settings.System.putString(globalContext.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, m_sWIFI_STATIC_GATEWAY);
                Settings.System.putString(globalContext.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK, m_sWIFI_STATIC_NETMASK);
                Settings.System.putString(globalContext.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, m_sWIFI_USE_STATIC_IP);
                m_bUpdateStaticIPInfo = false;
            }
            catch (Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Set timeout for socket connection
     */
    @Override
    public void setTimeout(int timeout) {
        // In seconds. connect() copies it into the protocols it builds, while the Wi-Fi timers
        // read it each time they start.
        timeoutInterval = timeout;
    }

    /**
     * Check whether connected or not
     */
    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /**
     *
     * @return
     */
    public boolean isClosed() {
        // True only in DISCONNECTED; CONNECTING, DISCONNECTING and EXCEPTION count as neither
        // connected nor closed.
        return state == ConnectionState.DISCONNECTED;
    }

    /**
     *
     * @param wifiState
     */
    public void checkState(int wifiState) {
        // Only logs the Wi-Fi state; nothing else changes.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                LogManager.Debug(RUdpConnection.class, String.format("checkState:%s", "WIFI_STATE_DISABLING"));
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                LogManager.Debug(RUdpConnection.class, String.format("checkState:%s", "WIFI_STATE_DISABLED"));
                break;

            case WifiManager.WIFI_STATE_ENABLING:
                LogManager.Debug(RUdpConnection.class, String.format("checkState:%s", "WIFI_STATE_ENABLING"));
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                LogManager.Debug(RUdpConnection.class, String.format("checkState:%s", "WIFI_STATE_ENABLED"));
                break;
        }
    }

    /**
     *
     * @param c
     * @param ssid
     */
    private void startWifiStateChangeListener(Context c, final String ssid) {
        LogManager.Debug(RUdpConnection.class, String.format("startWifiStateChangeListener, ssid:%s", ssid ));
        if( c == null )
        {
            LogManager.ErrorLog(RUdpConnection.class, "c is null, return" );
        }
        else {
            // Each call sets the SSID the receiver waits for, but a receiver is registered only
            // while none exists, so later calls just give the existing one a new target.
            globalContext = c;

            requestSSID = ssid;
            if (wifiStateReceiver == null) {
                wifiStateReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            String action = intent.getAction();
                            if (action != null) {
                                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                                    // Network changes matter only while the flow is waiting for a
                                    // Wi-Fi change; at all other times they are ignored.
                                    if (connectionFlow == ConnectionFlow.WAITING_CHANGE_WIFI_SETTING) {
                                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                                        if (networkInfo != null) {
                                            NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                                            switch (detailedState) {
                                                case CONNECTED: {
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 CONNECTED, extInfo:%s", networkInfo.getTypeName()));

                                                    WifiManager aWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                                    WifiInfo wifiInfo = aWifiManager.getConnectionInfo();
                                                    if (wifiInfo == null) {
                                                        LogManager.Debug(RUdpConnection.class, String.format("wifiInfo = null"));
                                                    } else {
                                                        // A CONNECTED broadcast whose network ID is -1 is
                                                        // checked once more after 500 ms, on the thread
                                                        // delivering the broadcast. A second -1, or no
                                                        // WifiInfo, ends the handling of this broadcast.
                                                        if (wifiInfo.getNetworkId() == -1) {
                                                            LogManager.Debug(RUdpConnection.class, String.format("Connected but NetworkId is -1 , break , request ssid:%s, sleep 500ms", requestSSID));
                                                            try {
                                                                Thread.sleep(500);
                                                            } catch (InterruptedException e) {
                                                                ;
                                                            }
                                                            aWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                                            wifiInfo = aWifiManager.getConnectionInfo();
                                                            if (wifiInfo == null) {
                                                                LogManager.Debug(RUdpConnection.class, String.format("wifiInfo = null(2)"));
                                                                break;
                                                            } else {
                                                                if (wifiInfo.getNetworkId() == -1) {
                                                                    LogManager.Debug(RUdpConnection.class, String.format("Connected but NetworkId is -1 , break , request ssid:%s, ", requestSSID));
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // The punch step reconnects to this ID.
                                                        if (m_clsConnectingWifiInfo != null)
                                                            m_clsConnectingWifiInfo.LastSuccessNetworkID = wifiInfo.getNetworkId();
                                                        String connectedSSID = wifiInfo.getSSID();
                                                        if (connectedSSID != null) {
                                                            // getSSID() returns names wrapped in double quotes,
                                                            // so "\"Net\"" becomes Net before the comparison.
                                                            connectedSSID = connectedSSID.replace("\"", "");
                                                        }
                                                        LogManager.Debug(RUdpConnection.class, String.format("request ssid:%s, getSSID:%s", requestSSID, connectedSSID));
                                                        // The requested SSID starts the echo. The sentinel
                                                        // SSID_FOR_TRY_OPEN_WIFI accepts any network, and
                                                        // any other SSID moves to the next fallback step. A
                                                        // null request, made only by the punch step, starts
                                                        // the punch on any non-null SSID.
                                                        if (requestSSID != null) {
                                                            if (requestSSID.equalsIgnoreCase(connectedSSID)) {
                                                                LogManager.Debug(RUdpConnection.class, "START_ECHO_PROCESS-4");
                                                                connectionFlow = ConnectionFlow.START_ECHO_PROCESS;
                                                                LogManager.Debug(RUdpConnection.class, "connectionFlow=START_ECHO_PROCESS");
                                                            }
                                                            else
                                                            {
                                                                if( requestSSID.equalsIgnoreCase(SSID_FOR_TRY_OPEN_WIFI))
                                                                {
                                                                    LogManager.Debug(RUdpConnection.class, "START_ECHO_PROCESS-5");
                                                                    connectionFlow = ConnectionFlow.START_ECHO_PROCESS;
                                                                    LogManager.Debug(RUdpConnection.class, "connectionFlow=START_ECHO_PROCESS");

                                                                }
                                                                else
                                                                {
                                                                    connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                                                                    LogManager.Debug(RUdpConnection.class, "connectionFlow=ECHO_TIMEOUT");
                                                                }
                                                            }
                                                        } else {
                                                            if (connectedSSID != null) {
                                                                connectionFlow = ConnectionFlow.START_PUNCH_PROCESS;
                                                                LogManager.Debug(RUdpConnection.class, "connectionFlow=START_PUNCH_PROCESS");
                                                            } else {
                                                                connectionFlow = ConnectionFlow.ECHO_TIMEOUT;
                                                                LogManager.Debug(RUdpConnection.class, "connectionFlow=ECHO_TIMEOUT");
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                case IDLE:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 IDLE, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case SUSPENDED:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 SUSPENDED, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case CONNECTING:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 CONNECTING, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case AUTHENTICATING:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 AUTHENTICATING, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case OBTAINING_IPADDR:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 OBTAINING_IPADDR, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case FAILED:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 FAILED, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case DISCONNECTING:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 DISCONNECTING, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case DISCONNECTED:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 DISCONNECTED, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                case SCANNING:
                                                    LogManager.Debug(RUdpConnection.class, String.format("\u2589 SCANNING, extInfo:%s", networkInfo.getTypeName()));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                                    // Wi-Fi on and off changes are only logged; the flow reacts
                                    // only to network state changes.
                                    int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                                    switch (wifi_state) {
                                        case WifiManager.WIFI_STATE_DISABLING: {
                                            LogManager.Debug(RUdpConnection.class, "WIFI_STATE_DISABLING");
                                            break;
                                        }
                                        case WifiManager.WIFI_STATE_DISABLED: {
                                            LogManager.Debug(RUdpConnection.class, "WIFI_STATE_DISABLED");
                                            break;
                                        }
                                        case WifiManager.WIFI_STATE_ENABLED: {
                                            LogManager.Debug(RUdpConnection.class, "WIFI_STATE_ENABLED");
                                            WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                            WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
                                            if (wifiInfo != null) {
                                                LogManager.Debug(RUdpConnection.class, String.format("SSID:%s", wifiInfo.getSSID()));
                                            }
                                            break;
                                        }
                                        case WifiManager.WIFI_STATE_ENABLING: {
                                            LogManager.Debug(RUdpConnection.class, "WIFI_STATE_ENABLING");
                                            break;
                                        }
                                        case WifiManager.WIFI_STATE_UNKNOWN: {
                                            LogManager.Debug(RUdpConnection.class, "WIFI_STATE_UNKNOWN");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                // Listens on the given context for both network state and Wi-Fi state changes.
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                c.registerReceiver(wifiStateReceiver, filter);
            }
        }
    }

    /**
     *
     * @param context
     * @param code
     * @return
     */
    private boolean diagnostic(Context context, ConnectionQRCode code) {
        // A notebook, or a desktop with a wireless card, counts as able to diagnose Wi-Fi. Every
        // branch below still reports diagnosticBluetooth's result, and the method always returns
        // true.
        boolean isDiagnosticWifi = ((code.deviceType == ConnectionQRCode.DEVICE_TYPE_NOTEBOOK) || (code.deviceType == ConnectionQRCode.DEVICE_TYPE_DESKTOP && code.isHaveWirelessCard));
        if (isDiagnosticWifi) {
            switch (code.osCode) {
                case ConnectionQRCode.OS_XP:
                case ConnectionQRCode.OS_VISTA:
                    onDiagnosticResult(diagnosticBluetooth(code));
                    break;
                case ConnectionQRCode.OS_WIN7:
                    onDiagnosticResult(diagnosticBluetooth(code));
                    break;
                default:
                    onDiagnosticResult(diagnosticBluetooth(code));
                    break;
            }
        } else {
            onDiagnosticResult(diagnosticBluetooth(code));
        }
        return true;
    }

    /**
     *
     * @param code
     * @return
     */
    private DiagnosticResult diagnosticBluetooth(ConnectionQRCode code) {
        // Decides only from the QR code flags, checking whether Bluetooth can be used before
        // whether it is on.
        if (code.isCanUseBluetooth) {
            if (code.isBluetoothEnabled) {
                return DiagnosticResult.CONTACT_CUSTOMER_SERVICE;
            } else {
                return DiagnosticResult.OPEN_BLUETOOTH_DEVICE;
            }
        }
        return DiagnosticResult.DO_NOT_HAVE_BLUETOOTH_DEVICE;
    }

    private void StartTimerForWifiTimeOut(Context c) {
        // Default delay is timeoutInterval seconds: 15000 ms with the default of 15.
        StartTimerForWifiTimeOut(c, timeoutInterval*1000);
    }
    private void StartTimerForWifiTimeOut(Context c, final int iTimeOut) {
        // Stopping first keeps at most one pending runnableWifi on handlerWifi, since both posts
        // run on the UI thread in order.
        StopTimerForWifiTimeOut(c);
        ((Activity)c).runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread after any earlier timer call queued from another thread.
                if (handlerWifi != null)
                    handlerWifi.postDelayed(runnableWifi, iTimeOut);
            }
        });
    }


    /**
     * The removal is also posted to the UI thread, so it runs after earlier timer calls; c must be
     * an Activity.
     */
    private void StopTimerForWifiTimeOut(Context c) {
        ((Activity)c).runOnUiThread(new Runnable() {
            public void run() {
                if (handlerWifi != null)
                    handlerWifi.removeCallbacks(runnableWifi);
            }
        });
    }

    private boolean  IsWifiAPStateEnabled( WifiManager wifi )
    {
        Method method;
        // Starts at -1, so any failure in the reflection below reports the AP as off.
        int iWifiAPState = WIFI_AP_STATE_UNKNOWN;
        try {

            // getWifiApState is not part of the public WifiManager API, so it is looked up by
            // reflection.
            method = wifi.getClass().getMethod("getWifiApState");
            iWifiAPState = (Integer)method.invoke(wifi);
        }
        catch (Exception e)
        {
        }

        // Some devices report the AP states offset by 10
        if (iWifiAPState >= 10) {
            // Once set to 10, the offset stays 10 for the life of this object; nothing resets it
            // to 0.
            wifiApStateOffset = 10;
        }
        // With offset 10, ENABLED is 13, so a reported 13 means on; with offset 0, a reported 3
        // means on.
        WIFI_AP_STATE_DISABLING = wifiApStateOffset + 0;
        WIFI_AP_STATE_DISABLED = wifiApStateOffset + 1;
        WIFI_AP_STATE_ENABLING = wifiApStateOffset + 2;
        WIFI_AP_STATE_ENABLED = wifiApStateOffset + 3;
        WIFI_AP_STATE_FAILED = wifiApStateOffset + 4;
        if( iWifiAPState == WIFI_AP_STATE_ENABLED )
            return true;
        return false;

    }

    private boolean OpenWifi( Context c )
    {
        // Sets the type and the waiting flow before Wi-Fi is enabled, so the flow thread waits
        // until the receiver or the timer moves it on.
        connectionType = ConnectionType.DIRECTLY;
        connectionFlow=ConnectionFlow.WAITING_CHANGE_WIFI_SETTING;
        AIWifiManager aiWifiManager = new AIWifiManager((WifiManager) c.getSystemService(Context.WIFI_SERVICE), globalContext);
        // Returns AIWifiManager's result for enabling Wi-Fi within the TIME_OPENCLOSE_WIFI limit.
        boolean bReturn = aiWifiManager.setWifiEnabled(true, TIME_OPENCLOSE_WIFI);
        aiWifiManager.release();
        return bReturn;
    }


    /**
     *
     * @param context
     */
    private void checkStaticIPSetting(Context context){

        // Clears a static IP ending in one of the player suffixes while static IP use is on.
        String sIP = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP);
        String sUseStaticIP =  Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP );

        // Both settings must exist; if either is missing, nothing changes.
        if ( sIP != null && (sUseStaticIP != null ) ) {

            if ( sIP.endsWith( STATIC_IP_SUFFIX_1P ) || sIP.endsWith( STATIC_IP_SUFFIX_2P ) ) {
                // A flag with no "0" in it counts as on: "1" leads to clearing, while "0", or any
                // value containing a 0 such as "10", is left alone.
                if (!sUseStaticIP.contains("0")) {
                    LogManager.Debug(getClass(), "checkStaticIPSetting, ip endswith .37 or .57, clear setting.");
                    // Address, DNS, gateway and netmask are emptied, and static IP use is switched
                    // off.
                    Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP, "");
                    Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS1, "");
                    Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, "");
                    Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK, "");
                    Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, "0");
                }
            }
        }
    }

    /***
     * Enable all networks
     */
    private void restoreAllNetwork(){
        // Does nothing until the listener or the hotspot step has stored a context.
        if (globalContext != null) {
            LogManager.Debug(getClass(), "RUdpConnection::restoreAllNetwork");
            AIWifiManager aiWifiManager = new AIWifiManager((WifiManager) globalContext.getSystemService(Context.WIFI_SERVICE), globalContext);
            aiWifiManager.enableAllNetwork();
            aiWifiManager.release();
        }
    }

    private boolean isLink2Wifi(  WifiManager clsWifiManager )
    {
        WifiInfo wifiInfo = clsWifiManager.getConnectionInfo();
        // No WifiInfo, or a network ID of -1, means the phone is not associated with any network.
        if ( wifiInfo == null || ( wifiInfo.getNetworkId() == -1 ) ) {//Disconnect
            return false;
        }
        return true;
    }

}
