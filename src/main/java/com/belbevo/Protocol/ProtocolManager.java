/*
 * Connects the app to a host described by a ConnectionQRCode and runs the inherited AiwiProtocol
 * work loop over whichever link succeeds. connectToHost tears down any earlier attempt, resets the
 * shared BluetoothInfo flags and then tries Bluetooth when the code allows it, otherwise reliable
 * UDP; the Bluetooth path polls adapter state on a timer, may cycle the adapter once, and falls
 * back to RUDP on failure. The first link to claim aiwiConnection under connectionLock gets
 * startWork on a daemon thread. Protocol and connection events are forwarded to the registered
 * callback only while it is set. CloseReleaseConnection is the teardown that disconnect, release,
 * connectToHost and RUDP failure events call.
 */
package com.belbevo.Protocol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.belbevo.Connection.AiwiConnection;
import com.belbevo.Connection.BluetoothConnection;
import com.belbevo.Connection.ConnectionQRCode;
import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Framework.LogManager;
import com.belbevo.Layout.ConfigureUI;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.BitSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclassing AiwiProtocol makes this object both the protocol engine and the manager, so the
 * overridden on* methods below receive protocol events directly.
 */
public class ProtocolManager extends AiwiProtocol implements ProtocolManagerInterface {

    /**
     * Of these, only TRY_OPEN_BLUETOOTH, OPEN_BLUETOOTH_FAILED, BLUETOOTH_CONNECTING,
     * CONNECT_BLUETOOTH_FAILED, RE_OPEN_BLUETOOTH and CONNECT_TIME_OUT are raised in this class;
     * any other value reaches the callback only by being forwarded from RUdpConnection's
     * onConnectingInfo.
     */
    public enum ConnectingInfoStatus {
        TRY_OPEN_WIFI,
        OPEN_WIFI_FAILED,
        AIWI_GAME_ZONE_REFUSED,
        CONNECT_SOFTAP_FAILED,
        WIFI_CONNECTING,
        TRY_OPEN_BLUETOOTH,
        OPEN_BLUETOOTH_FAILED,
        CONNECT_BLUETOOTH_FAILED,
        BLUETOOTH_CONNECTING,
        RE_OPEN_BLUETOOTH,
        HOTSPOT_CONNECTING,
        GAMEZONE_WIFT_CONNECTING,
        PUNCH_CONNECTING,
        CANNOT_PUNCH,
        CONNECT_TIME_OUT,
    };

    /**
     * Can become null at any moment, so every use checks it first. CloseReleaseConnection(true)
     * clears it, so after disconnect or an RUDP failure setCallback must be called again before
     * the next connectToHost.
     */
    private ProtocolManagerCallback callback;
    /**
     * This is the Context handed to startWork and sendPhoneClose; the Context passed to
     * connectToHost is only used for the UI thread and RUdpConnection.connect.
     */
    private Context context = null;

    /**
     * Shared by connectToHost, the Bluetooth polling task and CloseReleaseConnection; the task
     * reads bCancelConnectHost under this object's monitor.
     */
    BluetoothInfo clsBluetoothInfo = new BluetoothInfo();

    /**
     * Guards the claim of aiwiConnection so that, when both Bluetooth and RUDP attempts connect,
     * only the first one becomes the active connection.
     */
    private Object connectionLock = new Object();
    /**
     * In milliseconds; used both as the limit for the adapter turning on and for waiting until it
     * reaches STATE_OFF.
     */
    private long TIMEOUT_OPEN_BLUETOOTH = 10000;  //等待藍芽開啟的Timeout時間(10s)
    private int TIMEOUT_WIFI_CONNECT = 15;      //wifi連接timeout時間(15s)
    /**
     * Holds the code from the latest connectToHost; the previous one is released when a new one
     * replaces it.
     */
    private ConnectionQRCode qrcode;
    private AiwiConnection m_clsConnectingAiwiConnection = null; //正在連接的aiwiConnection(for避免release一個正在建立另一個連接)
    /**
     * Created lazily by the polling task and reused by the single retry after the adapter is
     * cycled.
     */
    private BluetoothConnection m_clsBluetoothConnection = null; //bluetooth連線物件

    private static ProtocolManager sharedInstance = null;
    /**
     * Lazy and synchronized; release sets sharedInstance back to null, so the next call builds a
     * fresh manager.
     */
    public static synchronized ProtocolManager singleton() {
        if (sharedInstance == null) {
            sharedInstance = new ProtocolManager();
        }

        return sharedInstance;
    }
    private ProtocolManager() {
    }

    @Override
    public void release() {
        // After this call clsBluetoothInfo is null, so a caller that wants to connect again must
        // fetch a new instance from singleton() instead of reusing this one.
        super.release();

        context = null;

        //(3-1)
        LogManager.ErrorLog(getClass(), "(3-1)");
        // Holding connectionLock for the whole teardown keeps a connection that finishes at the
        // same moment from claiming aiwiConnection until the teardown has cleared it.
        synchronized (connectionLock) {
            CloseReleaseConnection(true);
        }
        callback = null;

        sharedInstance = null;
        clsBluetoothInfo = null;
        m_clsConnectingAiwiConnection = null;
        m_clsBluetoothConnection = null;
        //(3-2)
        LogManager.ErrorLog(getClass(), "(3-2)");
    }

    /**
     * bFirstCall is true when called from connectToHost and false only on the retry after the
     * adapter has been cycled; a failure on that retry always falls back to RUDP, so there is at
     * most one retry. c is cast to Activity, so it must be one.
     */
    private void connectViaBluetoothConnection(final Context c, final ConnectionQRCode code, final boolean bFirstCall) {
        if(c == null) {
            LogManager.ErrorLog(getClass(), "connectViaBluetoothConnection , c == null --> return");
            return;
        }

        ((Activity) c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null adapter means the device has no Bluetooth; the method then returns
                // without reporting a status or trying RUDP.
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if(adapter == null) {
                    LogManager.ErrorLog(getClass(), "connectViaBluetoothConnection , adapter == null --> return");
                    return;
                }

                if(adapter.getState() != BluetoothAdapter.STATE_ON) { //藍芽沒有打開
                    if(callback != null) {
                        callback.onConnectingInfo(ConnectingInfoStatus.TRY_OPEN_BLUETOOTH);
                    }

                    // This wait and the one inside WaitBluetoothState run on the UI thread and can
                    // block it for up to TIMEOUT_OPEN_BLUETOOTH.
                    if(adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) { //先等待藍芽關閉再開啟
                        final boolean bWaitBTState = WaitBluetoothState(adapter, BluetoothAdapter.STATE_OFF , TIMEOUT_OPEN_BLUETOOTH);
                        if (bWaitBTState == false) {
                            LogManager.Debug(ProtocolManager.class, "Warning:bWaitBTState==false,Bluetooth is not off");
                        }
                    }

                    // bOpenBluetooth is set only when this code turns Bluetooth on. Cleanup uses
                    // it to decide whether to turn Bluetooth off again. The retry after cycling
                    // Bluetooth finds it off, but the user had it on, so the retry leaves the flag.
                    if(adapter.getState() == BluetoothAdapter.STATE_OFF) {
                        if(bFirstCall == true) {
                            clsBluetoothInfo.bOpenBluetooth = true;
                        }
                        //背景開啟藍芽
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // enable() is not awaited here; the polling task below finds out
                                // when the adapter is on.
                                adapter.enable();
                            }
                        }).start();
                    }
                }

                final double dStartTime = System.currentTimeMillis();
                // One daemon timer per attempt, so it never keeps the process alive.
                final Timer timerCheckBluetooth = new Timer("timerCheckBluetooth", true);

                // Set before scheduling so CloseReleaseConnection waits for this task; every
                // branch that ends the task clears it through StopTimerBluetooth.
                clsBluetoothInfo.bTimerBluetoothIsAlive = true;
                // First run after 500 ms, then every 500 ms. With the 10000 ms limit and the
                // strict comparison, the open-timeout branch fires on roughly the 21st run, at
                // about 10500 ms.
                timerCheckBluetooth.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (clsBluetoothInfo) {
                            // bCancelConnectHost is set by CloseReleaseConnection, so a teardown
                            // started on another thread stops this polling at its next run.
                            if(clsBluetoothInfo.bCancelConnectHost == true) {
                                LogManager.Debug(ProtocolManager.class, "bCancelConnectHost == true , return");
                                StopTimerBluetooth(timerCheckBluetooth);
                                if(bFirstCall == true) {
                                    DisableBluetoothIfWeTurnOnByThread(adapter);
                                }
                                return;
                            }
                        }
                        if (!adapter.isEnabled()) { //藍芽還沒開啟

                            // On timeout the attempt falls back to RUDP, but only while a callback
                            // is still registered; with no callback the attempt just ends.
                            if (System.currentTimeMillis() - dStartTime > TIMEOUT_OPEN_BLUETOOTH) { //等待藍芽開啟timeout
                                StopTimerBluetooth(timerCheckBluetooth);
                                if(bFirstCall == true) {
                                    DisableBluetoothIfWeTurnOnByThread(adapter);
                                }

                                if (callback == null) {
                                    LogManager.Debug(ProtocolManager.class, "callback == null(1) --> return");
                                    return;
                                }

                                callback.onConnectingInfo(ConnectingInfoStatus.OPEN_BLUETOOTH_FAILED);

                                //藍芽開啟失敗，直接試試看wifi
                                CreateThread2TryWifiConnect(c, code);
                                return;
                            }
                        } else { //藍芽已開啟
                            // Cancelling here makes this the last run; the blocking connect below
                            // happens on the timer's own thread.
                            StopTimerBluetooth(timerCheckBluetooth);

                            int bluetoothChannel;
                            // An empty channel string falls back to channel 29; for example "12"
                            // gives 12 and "" gives 29.
                            if (code.bluetoothChannel.length() > 0) {
                                bluetoothChannel = Integer.valueOf(code.bluetoothChannel);
                            } else {
                                bluetoothChannel = 29;
                            }
                            LogManager.Debug(ProtocolManager.class, String.format("bluetoothChannel:%d", bluetoothChannel));
                            //藍芽開啟後，開始連線
                            if (callback == null) {
                                LogManager.Debug(ProtocolManager.class, "callback == null(2) --> return");
                                if (bFirstCall == true) {
                                    DisableBluetoothIfWeTurnOnByThread(adapter);
                                }
                                return;
                            }

                            callback.onConnectingInfo(ConnectingInfoStatus.BLUETOOTH_CONNECTING);
                            if(m_clsBluetoothConnection == null) {
                                m_clsBluetoothConnection = new BluetoothConnection();
                            }

                            final boolean bConnectOK = m_clsBluetoothConnection.connect(code.bluetoothMacAddress, bluetoothChannel);
                            if (bConnectOK == false) { //bluetooth連接失敗
                                if (callback == null) {
                                    LogManager.Debug(ProtocolManager.class, "callback == null(3) --> return");
                                    if (bFirstCall == true) {
                                        DisableBluetoothIfWeTurnOnByThread(adapter);
                                    }

                                    return;
                                }

                                callback.onConnectingInfo(ConnectingInfoStatus.CONNECT_BLUETOOTH_FAILED);
                                // The branches after a failed connect: on the retry go to RUDP; if
                                // this attempt turned Bluetooth on, turn it off and go to RUDP; if
                                // the user already had it on, turn it off and try once more.
                                if (bFirstCall == false) { //不是第一次連線，改用wifi試試看
                                    LogManager.Debug(ProtocolManager.class, "bFirstCall == false");
                                    CreateThread2TryWifiConnect(c, code);
                                    return;
                                } else { //判斷是wifi還是bluetooth再試試看
                                    if (clsBluetoothInfo.bOpenBluetooth == true) {  //這次有開啟藍芽
                                        LogManager.Debug(ProtocolManager.class, "bOpenBluetooth == true");
                                        if (bFirstCall == true) {
                                            DisableBluetoothIfWeTurnOnByThread(adapter);
                                        }

                                        CreateThread2TryWifiConnect(c, code);
                                        return;
                                    } else {  //原本藍芽就開啟了，就把藍芽關閉然後打開再連線一次
                                        if (callback == null) {
                                            LogManager.Debug(ProtocolManager.class, "callback == null(4) --> return");
                                            if (bFirstCall == true) {
                                                DisableBluetoothIfWeTurnOnByThread(adapter);
                                            }
                                            return;
                                        }

                                        callback.onConnectingInfo(ConnectingInfoStatus.RE_OPEN_BLUETOOTH);

                                        LogManager.Debug(ProtocolManager.class, "ReOpen Bluetooth");
                                        // After the adapter reaches STATE_OFF, the recursive call
                                        // posts a fresh Runnable with a new timer. That call finds
                                        // the adapter off and enables it without setting
                                        // bOpenBluetooth, so cleanup leaves Bluetooth on, as the
                                        // user had it.
                                        adapter.disable();

                                        final boolean bCloseBTOK = WaitBluetoothState(adapter, BluetoothAdapter.STATE_OFF, TIMEOUT_OPEN_BLUETOOTH);
                                        if (bCloseBTOK == true) {
                                            LogManager.Debug(ProtocolManager.class, "bCloseBTOK == true");
                                            connectViaBluetoothConnection(c, code, false);
                                            return;
                                        } else {
                                            LogManager.Debug(ProtocolManager.class, "bCloseBTOK == false");
                                            CreateThread2TryWifiConnect(c, code);
                                            return;
                                        }
                                    }
                                }
                            }

                            // The RUDP onConnected handler claims the same field under the same
                            // lock; whichever arrives first wins, and the check below lets only
                            // the winner start the work loop.
                            synchronized (connectionLock) {
                                if (aiwiConnection == null) {
                                    aiwiConnection = m_clsBluetoothConnection;
                                }
                            }
                            if (aiwiConnection == m_clsBluetoothConnection) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Uses the field context set through setContext, not
                                            // c.
                                            boolean bResult = startWork(context, aiwiConnection);
                                            if (bResult == false) {
                                                //interrupt thread if startWork is false
                                                Thread.currentThread().interrupt();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.setDaemon(true);
                                thread.setName("AiwiProtocolWork(Bluetooth)");
                                thread.start();
                            }
                        }
                    }
                }, 500, 500);
            }
        });
    }

    /**
     * Runs the RUDP attempt on its own daemon thread, so the Bluetooth timer thread that calls it
     * is released at once.
     */
    private void CreateThread2TryWifiConnect(final Context c, final ConnectionQRCode code) {
        //嘗試用wifi連線
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectViaRUdpConnection(c, code);
            }
        });
        thread.setName("TryConnectThread(RUDP)");
        thread.setDaemon(true);
        thread.start();
    }

    //連線到遊戲設備(RUDP)
    private void connectViaRUdpConnection(final Context c, final ConnectionQRCode code) {
        // Builds a RUdpConnection whose overridden events are routed to the callback and to
        // teardown, and connects only when the code has a non-empty iplist. Called from
        // connectToHost it runs on the caller's thread.
        if(c == null) {
            LogManager.ErrorLog(getClass(), "connectViaRUdpConnection , c == null --> return");
            return;
        } else if(code == null) {
            LogManager.ErrorLog(getClass(), "connectViaRUdpConnection , code == null --> return");
            return;
        }

        try {

            final RUdpConnection rudpConnection = new RUdpConnection() {
                @Override
                public void onException(Exception exception) {
                    LogManager.FrameworkLog(ProtocolManager.class, String.format("onException:%s" ,exception.getLocalizedMessage() ));
                }

                @Override
                public void onConnectingInfo(ConnectingInfoStatus euConnectingInfoStatus) {
                    if (callback != null) {
                        callback.onConnectingInfo(euConnectingInfoStatus);
                    }

                    // The status is forwarded first, so the callback sees the failure before
                    // CloseReleaseConnection(true) clears it; later events from this attempt are
                    // then dropped.
                    if (euConnectingInfoStatus == ConnectingInfoStatus.OPEN_WIFI_FAILED) {
                        //開啟wifi失敗時，cancel連線
                        CloseReleaseConnection(true);
                    }else if(euConnectingInfoStatus == ConnectingInfoStatus.CANNOT_PUNCH){
                        //CANNOT_PUNCH時，cancel連線
                        CloseReleaseConnection(true);
                    }
                }

                @Override
                public void onConnectionTimeout() {
                    LogManager.Debug(ProtocolManager.class, "onConnectionTimeout");

                    if (callback != null) {
                        // Both notifications go out before teardown clears the callback; after
                        // that nothing more is reported for this attempt.
                        callback.onConnectingInfo(ConnectingInfoStatus.CONNECT_TIME_OUT);
                        callback.onDisconnected();
                    }

                    //超時需要cancel連線
                    CloseReleaseConnection(true);
                }

                @Override
                public void onConnected(InetAddress host, int port) {
                    LogManager.Debug(ProtocolManager.class, "Socket connected.");

                    // this one is connected, so ...
                    synchronized (connectionLock) {
                        // Same first-wins claim as the Bluetooth path, so a link that connects
                        // second is not used.
                        if (aiwiConnection == null) {
                            aiwiConnection = this;
                        }
                    }

                    if (aiwiConnection == this) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean bResult;
                                LogManager.Debug(ProtocolManager.class, "[startWork] --> recv GameZone's Packet");
                                try {
                                    bResult = startWork(context, aiwiConnection);
                                    if (bResult == false) {
                                        //interrupt thread if startWork is false
                                        Thread.currentThread().interrupt();
                                    }
                                } catch (Exception e) {
                                    LogManager.Debug(ProtocolManager.class, e.toString());
                                }

                                LogManager.Debug(ProtocolManager.class, "[startWork] -- end");
                            }
                        });
                        thread.setDaemon(true);
                        thread.setName("AiwiProtocolWork(RUDP)");
                        thread.start();
                    }
                }

                @Override
                public void onHostDisconnect(InetAddress host, int port, boolean isExceptionDisconnect) {
                    // Both disconnect events report the host as a numeric address string.
                    LogManager.Debug(ProtocolManager.class, String.format("ProtocolManager::onHostDisconnect:%s." , host.getHostAddress()));
                    //callback
                    if(callback != null)
                        callback.onHostDisconnect(host.getHostAddress());
                }

                @Override
                public void onDisconnectFromHost(InetAddress host) {
                    LogManager.Debug(ProtocolManager.class, String.format("ProtocolManager::onDisconnectFromHost:%s." , host.getHostAddress()));
                    //callback
                    if(callback != null)
                        callback.onHostDisconnect(host.getHostAddress());
                }

                @Override
                public void onDisconnected(InetAddress host, int port) {
                    // Only logs; host may be null here, so it is checked before use.
                    if (host != null) {
                        LogManager.Debug(ProtocolManager.class, String.format("ProtocolManager::onDisconnected:%s , port:%d" ,host.getHostAddress(), port));
                    }
                }

                @Override
                public void onDiagnosticResult(RUdpConnection.DiagnosticResult diagnosticResult) {
                    LogManager.Debug(ProtocolManager.class, "ProtocolManager::onDiagnosticResult");
                    if (callback != null){
                        callback.onDiagnosticResult(diagnosticResult);
                    }

                    // Any diagnostic result ends the attempt, so a diagnostic run never leaves a
                    // connection open.
                    CloseReleaseConnection(true);
                }

                @Override
                public void onKeepAliveAck() {
                    timeoutCounter = 0; //reset counter
                    if (callback != null){
                        // Each keep-alive ack reports weak-network level 0 to the callback.
                        callback.onWeakNetworkNotification(0);
                    }
                }

                @Override
                public void onRecvFileProgress(int iTotalBytes, int iCurBytes) {
                    if (callback != null) {
                        callback.onRecvFileProgress(iTotalBytes, iCurBytes);
                    }
                }
            };

            // A null or empty iplist ends the attempt with CONNECT_FAILED as a diagnostic result;
            // nothing is connected and m_clsConnectingAiwiConnection stays unset.
            if(code.iplist == null) {
                if (callback != null){
                    callback.onDiagnosticResult(RUdpConnection.DiagnosticResult.CONNECT_FAILED);
                }
            }else if(code.iplist.size() <= 0) {
                LogManager.ErrorLog(ProtocolManager.class, "ProtocolManager::connectViaRUdpConnection, code.iplist.size() <= 0 --> return");
                if (callback != null){
                    callback.onDiagnosticResult(RUdpConnection.DiagnosticResult.CONNECT_FAILED);
                }
            }else {
                // Recorded before connect() so a teardown during connecting can still close this
                // object.
                m_clsConnectingAiwiConnection = rudpConnection;
                rudpConnection.setTimeout(TIMEOUT_WIFI_CONNECT);
                rudpConnection.connect(c, code);
            }

        } catch (SocketException e) {
            // A SocketException from creating or connecting the RUdpConnection is only printed;
            // the callback hears nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(Context c) {
        context = c;
    }

    @Override
    public void setCallback(ProtocolManagerCallback cb) {
        callback = cb;
    }

    @Override
    public void connectToHost(final Context c, final ConnectionQRCode code) {
        // Null arguments end the call silently, and no earlier connection is torn down.
        if(c == null || code == null) {
            return;
        }

        // PINCODE, GAME_ID_FOR_360, BROADCAST_CONNECT and SESSION_ID are inherited from
        // AiwiProtocol.
        PINCODE =  code.connectionPincode;

        //keep the connection parameters alive
        if(qrcode != null) {
            qrcode.release();
            qrcode = null;
        }
        qrcode = code; //saves this object

        //disconnect or release before connection
        //(不將callback設為null)
        CloseReleaseConnection(false);

        GAME_ID_FOR_360 = code.gameIdFor360;
        BROADCAST_CONNECT = qrcode.BroadcastConnect;

        // Reset after teardown so flags from an earlier attempt cannot cancel this one or decide
        // whether its cleanup turns Bluetooth off.
        synchronized (clsBluetoothInfo) {
            //初始化bluetoothInfo
            clsBluetoothInfo.bOpenBluetooth = false;
            clsBluetoothInfo.bCancelConnectHost = false;
            clsBluetoothInfo.bTimerBluetoothIsAlive = false;
        }

        // Bluetooth is tried only when both flags in the code are true; otherwise RUDP is tried
        // directly.
        if(code.isCanUseBluetooth == true && code.isBluetoothEnabled == true) { //如果bluetooth可用且已開啟，則connect by bluetooth
            connectViaBluetoothConnection(c, code, true);
        }
        else {
            connectViaRUdpConnection(c, code);
        }
    }

    @Override
    public void disconnect() {
        // Also clears the callback, unlike the teardown inside connectToHost.
        CloseReleaseConnection(true);
    }

    @Override
    public AiwiProtocol getProtocol() {
        return this;
    }

    @Override
    public AiwiConnection getConnection() {
        // Null until a link claims it and again after every teardown.
        return aiwiConnection;
    }

    @Override
    public void onDidConnectToHost(int returnCode, String errorMessage) {
        // This and the on* overrides below forward protocol events to the callback; when none is
        // registered the event is dropped.
        if(callback != null)
            callback.onDidConnectToHost(returnCode, errorMessage);
    }

    @Override
    public void onLoadModule(int moduleId, int version, byte lang) {
        if(callback != null)
            callback.onLoadModule(moduleId, version, lang);
    }

    @Override
    public void onSetupSensor(short frequency, byte type, int mergeCount) {
        if(callback != null)
            callback.onSetupSensor(frequency, type, mergeCount);
    }

    @Override
    public void onSetupTouch(byte type, short sensitivity) {
        if(callback != null)
            callback.onSetupTouch(type, sensitivity);
    }

    @Override
    public void onSetupView(ConfigureUI config, int moduleId, short sceneId, short viewId, BitSet flag) {
        if(callback != null)
            callback.onSetupView(config, moduleId, sceneId, viewId, flag);
    }

    @Override
    public void onQueryCurrentLayout() {
        if(callback != null)
            callback.onQueryCurrentLayout();
    }

    @Override
    public void onAiwiConsoleQuitGame() {
        if(callback != null)
            callback.onAiwiConsoleQuitGame();
    }

    @Override
    public void onSendGameModuleError(int iErrorCode) {
        if(callback != null)
            callback.onSendGameModuleError(iErrorCode);
    }

    @Override
    public void onAiwiConsoleClose() {
        if(callback != null)
            callback.onAiwiConsoleClose();
    }

    @Override
    public void onPopTextInput(byte bType, int iInputId) {
        if(callback != null)
            callback.onPopTextInput(bType, iInputId);
    }

    @Override
    public void onCloseTextInput(int iInputId) {
        if(callback != null)
            callback.onCloseTextInput(iInputId);
    }

    @Override
    public void onMsgNotify(short shMajorVersion, short shMinorVersion, String sMsg) {
        if(callback != null)
            callback.onMsgNotify(shMajorVersion, shMinorVersion, sMsg);
    }

    @Override
    public void onWeakNetworkNotification(int level) {
        if(callback != null)
            callback.onWeakNetworkNotification(level);
    }

    /**
     * Any non-Bluetooth connection is cast to RUdpConnection. This reports getHostName, which can
     * trigger a reverse name lookup, while the RUDP listener's disconnect events report
     * getHostAddress.
     */
    public void onDisconnectFromHost() {
        if(aiwiConnection != null) {
            if(aiwiConnection instanceof BluetoothConnection) {
                BluetoothConnection connection = (BluetoothConnection)aiwiConnection;

                //callback
                if(callback != null)
                    callback.onHostDisconnect(connection.hostAddress);
            }
            else {
                RUdpConnection connection = (RUdpConnection)aiwiConnection;

                //callback
                if(callback != null)
                {
                    callback.onHostDisconnect(connection.dstHost.getHostName());
                }
            }
        }
    }

    /**
     * 關閉連線:清除stream、thread、阻塞的事件、釋放資源
     * @param bClearCallback 是否要清除callback，如果是true，callback為null
     */
    private void CloseReleaseConnection(boolean bClearCallback) {
        // The order matters: notify the host, optionally drop the callback, stop the protocol,
        // stop Bluetooth polling, close the links, turn Bluetooth off if this code turned it on,
        // and only then free aiwiConnection for a new claim.
        LogManager.Debug(ProtocolManager.class, "--CloseReleaseConnection");

        //(2-1)
        LogManager.ErrorLog(getClass(), "(2-1)");
        try {
            // Sent first, while the link is still open, because the close step comes later; any
            // failure is ignored so teardown always continues.
            sendPhoneClose(context);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if(bClearCallback == true) {
            callback = null;
        }

        //(2-2)
        LogManager.ErrorLog(getClass(), "(2-2)");
        stop();

        //(2-3)
        LogManager.ErrorLog(getClass(), "(2-3)");
        try {
            // Waits in 50 ms steps for the polling task to clear bTimerBluetoothIsAlive, at most
            // 100 steps (about 5 s). For example, if the task stops 120 ms later, the loop ends
            // after 3 sleeps.
            clsBluetoothInfo.bCancelConnectHost = true;
            int iCount = 0;
            while (clsBluetoothInfo.bTimerBluetoothIsAlive == true) {
                //wait for the bluetooth check timer to stop (at most 100 rounds of 50ms)
                try {
                    Thread.sleep(50);
                    if(++iCount >= 100) { //break
                        break;
                    }
                    continue;
                } catch (Exception e) {

                }
            }
            // Cleared again so the next attempt's timer is not cancelled on its first run.
            clsBluetoothInfo.bCancelConnectHost = false;
        } catch (Exception e) {
        }

        //(2-4)
        LogManager.ErrorLog(getClass(), "(2-4)");
        try {
            // If a link was claimed only that one is closed; otherwise both in-progress links are
            // closed. Exceptions are caught so the steps below still run.
            if (aiwiConnection != null) {
                aiwiConnection.close();
                aiwiConnection.release();
            } else {
                if (m_clsConnectingAiwiConnection != null) {
                    m_clsConnectingAiwiConnection.close();
                    m_clsConnectingAiwiConnection.release();
                }
                // In this branch aiwiConnection is null, so the comparison holds exactly when a
                // BluetoothConnection was created.
                if (m_clsBluetoothConnection != aiwiConnection) {
                    m_clsBluetoothConnection.close();
                    m_clsBluetoothConnection.release();
                }
            }
        } catch (Exception e) {

        }

        //(2-5)
        LogManager.ErrorLog(getClass(), "(2-5)");
        if(clsBluetoothInfo != null && clsBluetoothInfo.bOpenBluetooth == true) { //如果這次有開啟藍芽，要關閉。
            LogManager.Debug(ProtocolManager.class, "Close Bluetooth");

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter != null) {
                DisableBluetoothIfWeTurnOnByThread(adapter);
            }
        }

        // aiwiConnection is cleared last and under connectionLock, so a new attempt can claim it
        // only after the other fields are reset.
        SESSION_ID = 0; //clear sessionID
        m_clsBluetoothConnection = null;
        m_clsConnectingAiwiConnection = null;
        synchronized (connectionLock) {
            aiwiConnection = null;
        }

        //(2-6)
        LogManager.ErrorLog(getClass(), "(2-6)");
    }

    /**
     * Polls every 100 ms and returns true once the adapter reaches WaitState, or false after
     * lWaitTime ms; a 10000 ms limit means about 100 polls. It blocks the calling thread and
     * ignores interrupts.
     */
    private boolean WaitBluetoothState(final BluetoothAdapter adapter, final int WaitState, long lWaitTime) {
        boolean bRtn = false;
        final double dBeginTime = System.currentTimeMillis();

        while(adapter.getState() != WaitState) {
            if(System.currentTimeMillis() - dBeginTime > lWaitTime) {
                return bRtn;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }

        bRtn = true;
        return bRtn;
    }

    private void DisableBluetoothIfWeTurnOnByThread(final BluetoothAdapter adapter) {
        // Turns Bluetooth off only when this manager turned it on and it is not already off or
        // turning off; disable() runs on a new thread so the caller is not blocked.
        if(adapter != null && adapter.getState() != BluetoothAdapter.STATE_OFF && adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF && clsBluetoothInfo.bOpenBluetooth == true) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogManager.Debug(ProtocolManager.class, "DisableBluetoothIfWeTurnOnByThread");
                    adapter.disable();
                }
            }).start();
        }
    }

    private void StopTimerBluetooth(Timer timerCheckBluetooth) {
        if (timerCheckBluetooth != null) {
            // The flag below is cleared even when the timer is null, because
            // CloseReleaseConnection waits only on that flag.
            timerCheckBluetooth.purge();
            timerCheckBluetooth.cancel();
        }

        clsBluetoothInfo.bTimerBluetoothIsAlive = false;
    }

    /**
     * class :用於紀錄藍芽連線的相關資訋
     * bOpenBluetooth: 是否開啟過藍芽
     * bCancelConnectHost : 是否取消連線Host
     */
    static class BluetoothInfo {
        boolean bOpenBluetooth = false;
        boolean bCancelConnectHost = false;
        /**
         * True while a polling timer may still run; CloseReleaseConnection waits for it to become
         * false.
         */
        boolean bTimerBluetoothIsAlive = false;
    }
}
