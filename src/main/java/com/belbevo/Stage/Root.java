/*
 * Runs the phone side of a controller link to a GameZone device. It lists devices found on the
 * local network and connects to one picked from the list, read from a QR code or joined through a
 * phone-made hotspot. It then draws and drives the button layouts the device sends. Connecting
 * goes through the ProtocolManager singleton on a background thread, and its callbacks return
 * here. currentConfigureUI and the current module, scene and view ids track the layout on screen.
 * While a child activity opened for a result is up, list and dialog requests are queued until
 * onActivityResult. onCreate must run first to build the views, locks and sensors.
 */
package com.belbevo.Stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.AiwiPacket.AiwiPacketSendKey;
import com.belbevo.AiwiPacket.LoadModule;
import com.belbevo.AiwiPacket.SensorRaw;
import com.belbevo.AliRecharge.BuyItem;
import com.belbevo.AliRecharge.Recharge;
import com.belbevo.AliRecharge.RechargeMain;
import com.belbevo.Connection.ConnectionQRCode;
import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Framework.Broadcast;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.GameZoneDevice;
import com.belbevo.Framework.GlobalVar;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Framework.WebAPI;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.ConfigureUIHandler;
import com.belbevo.Layout.LOScene;
import com.belbevo.Mobile2.R;
import com.belbevo.Protocol.ProtocolManager;
import com.belbevo.Protocol.ProtocolManagerCallback;
import com.belbevo.UI.UIButton;
import com.belbevo.UI.UIKeyboard;
import com.belbevo.UI.UIMainView;
import com.belbevo.UI.UIProgressMask;
import com.belbevo.UI.UISubView;
import com.belbevo.UI.UISurfaceView;
import com.belbevo.Updater.APKUpdater;
import com.belbevo.Wifi.HotSpot;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the ProtocolManager callbacks itself. DirectConnect registers this instance with
 * setCallback just before connectToHost, so each on... method below serves the link this activity
 * started. Callback bodies that change views wrap that work in runOnUiThread, so they do not rely
 * on being called on the main thread.
 */
public class Root extends Activity implements ProtocolManagerCallback
{
    /**
     * Guards automatic reconnection. refreshGameZoneList connects to the saved device only while
     * IsConnected is false. DirectConnect sets it true before the attempt starts, and
     * ReleaseConnectionResource and showMainUI set it back to false.
     */
    static class AutoConnect
    {
        /**
         * Server name of the device picked from the list. onDidConnectToHost saves it under
         * Config.NAME_CONNECTED_TV when the link succeeds, and the next discovery refresh
         * auto-connects to that saved name. QR and hotspot connections leave whatever value the
         * last list pick stored.
         */
        String ConnectingTVName = "";
        
        boolean IsConnected = false;
    }
    
    //GSensor偵測功能
    static class GSensorDetector
    {
        float SumOfCur = 0;
        /**
         * Number of consecutive once-per-window checks in the sensor sender loop where the summed
         * sensor values were exactly zero. A non-zero check resets it to 0, and onSetupSensor
         * resets it too.
         */
        int CompareCount = 0;
        /**
         * Makes the 'sensor may be faulty' dialog appear at most once per onSetupSensor call, even
         * while the zero streak keeps growing.
         */
        boolean isShowDialog = false;
        
        /**
         * Zero-streak length that triggers the warning. With one check per one-second send window,
         * five zero checks in a row means about five seconds of all-zero readings.
         */
        int COUNT_OUT_RANGE = 5;
    }
    
    /**
     * Watchdog for game-module downloads. onRecvFileProgress adds each report's byte count to
     * curTotalBytes, and a timer compares that total with lastTotalBytes every TIMEOUT ms. An
     * unchanged total means the transfer stalled, and the connection is dropped.
     */
    static class RecvFileDetector
    {
        /**
         * Used both as the first delay and as the period of the watchdog timer, so a stall is
         * noticed between 10 and 20 seconds after the last progress report.
         */
        final int TIMEOUT = 10000; //unit:msec
        long curTotalBytes = 0;
        long lastTotalBytes = 0;
        
        /**
         * Non-null only while a download is being watched. It goes back to null when a stall fires
         * or progress reaches 100 percent, so the next download starts a fresh timer.
         */
        Timer timerCheckRecvFile = null;
    }
    
    /**
     * Outcome of loadView. onRealSetupView turns each failure value into toast text and reports -1
     * to the device; SUCCESS lets the menu flag be applied.
     */
    public enum LOAD_VIEW_RESULT
    {
        SUCCESS, SCENE_NOT_EXIST, MAINVIEW_NOT_EXIST, SUBVIEW_NOT_EXIST, MAINVIEW_ID_ERROR, SUBVIEW_ID_ERROR
    }
    
    /**
     * When false, onSetupSensor and onSetupTouch return at once, so the device's sensor-rate and
     * touch-sensitivity requests are ignored.
     */
    private boolean _bHandleSensorTouchForTest = true;
    /**
     * Read only by onDiagnosticResult. While it stays false, every failed connection goes to the
     * error page and the offer to create a hotspot is not shown.
     */
    private boolean _bCreateHotspotInFailed = false;
    /**
     * Layout whose scenes are on screen. loadView and scene buttons replace it, and the disconnect
     * handlers switch it back to systemConfigureUI.
     */
    private ConfigureUI currentConfigureUI = null;
    /**
     * Module id set by onLoadModule or by a server-driven loadView. onRealSetupView refuses a view
     * request whose module id differs, reporting -2. -1 stands for the built-in system layout.
     */
    int currentModuleId = 0;
    /**
     * Scene on screen; -1 means the system scene. onLoadModule sets -1 so the first scene request
     * after a module load always counts as a change.
     */
    short currentSceneId = 0;
    /**
     * Packed 16-bit view id: BitSet indices 0 to 12 hold the view number and indices 13 to 15 hold
     * flags. onCreate and scene buttons store it with the flags cleared; onRealSetupView stores it
     * with the flags the device sent.
     */
    short currentViewId = 0;
    /**
     * Built-in layout parsed from the SystemConfigureUI.xml asset in onCreate. It is both the
     * starting layout and the one restored after a disconnect. handleButtonExecute runs its
     * name-based built-in buttons only for a layout whose id equals SystemConfigureUI, ignoring
     * case.
     */
    private ConfigureUI systemConfigureUI = null;
    /**
     * Holds uiRootView. hideMainUI makes it visible when a connection starts, and showMainUI hides
     * it when the device list returns.
     */
    private FrameLayout uiFrame = null;
    /**
     * Surface that hosts the generated main and sub views. loadView empties and refills it, and
     * endMe releases it and sets the field to null.
     */
    private UISurfaceView uiRootView = null;
    /**
     * Overlay for progress text, hotspot prompts and download percentages. Its OK and Cancel
     * buttons drive hotspot creation; see the subclass built in onCreate.
     */
    private UIProgressMask uiProgressMask = null;
    /**
     * On-screen keyboard. handleButtonExecute fills in its module, scene, view and key ids before
     * showing it, and layout changes and disconnects hide it again.
     */
    private UIKeyboard uiKeyboard = null;
    /**
     * Weak-network badge. onWeakNetworkNotification levels 1 to 3 show it; loadView and showMainUI
     * hide it.
     */
    private ImageView weakNetworkImage = null;
    private UIMainView uiMainView = null;
    private UISubView uiSubView = null;
    /**
     * Shows the transport name of the live connection after a successful connect.
     */
    private TextView connectionTypeIndicator = null;
    /**
     * Red Test Version label, which checkTestEnvironment shows when Config.TEST_WEB_API is true.
     */
    private TextView _txtAPITest = null;
    private FrameLayout.LayoutParams _params = null;
    private SensorManager sensorManager = null;
    /**
     * Sensor availability flags filled by initParams. onPause and onResume register and unregister
     * the listener only for sensors that exist, and onSetupSensor reports 'no sensor' when all
     * three are false.
     */
    private boolean isHavingSensorAcc = false;
    private boolean isHavingSensorGyro = false;
    private boolean isHavingSensorMr = false;
    private SensorEventListener sensorEventListener = null;
    /**
     * Latest sensor readings, written by sensorEventListener and read by the sender thread. Each
     * array is allocated only when initParams finds that sensor. A null array means the sender
     * leaves that part of each packet unfilled.
     */
    private float[] accSensorValue = null;
    private float[] gyroSensorValue = null;
    private float[] mrSensorValue = null;
    private Sensor accSensor = null;
    private Sensor gyroSensor = null;
    private Sensor mrSensor = null;
    /**
     * The wake and Wi-Fi locks are taken in onCreate and released in onPause when no child
     * activity is showing. onResume takes them again if they are not held, so the screen and Wi-Fi
     * stay awake while the controller is in front.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Marker that getWantedQRCode cuts from scanned text, together with everything before it.
     */
    private String QR_CODE_360_PREFIX = "BELBEVO:";
    
    /**
     * Sensor packets per second. onCreate sets 40, and onSetupSensor replaces it with the device's
     * requested frequency.
     */
    private int m_iSendCount = 50;
    /**
     * Milliseconds between sensor packets, kept as 1000 divided by m_iSendCount: 40 gives 25 ms,
     * 50 gives 20 ms.
     */
    private double m_dSendInterval = 20;
    /**
     * Packets sent in the current one-second window. The sender loop resets it with each new
     * window and uses it to pace sends.
     */
    private int m_iCurSendCount = 0;
    /**
     * Start time in ms of the current send window. 0 means no window has started, so the next loop
     * pass opens one.
     */
    private long ulStartTime = 0;
    // -----傳送陀螺儀變數--
    private volatile boolean m_bSendGSensor = false;
    /**
     * The single sensor sender thread. onSetupSensor starts one only when this is null;
     * StopGSensor joins it and sets it back to null.
     */
    Thread m_threadSensor = null;
    
    /**
     * Created on demand through HotSpot.getInstance with handlerHotSpot as its message target;
     * endMe releases it.
     */
    private HotSpot _clsHotSpot = null;
    /**
     * Connection parameters that DirectConnect hands to ProtocolManager.connectToHost.
     * parseQRCodeData fills it from a scan, a list pick replaces it with a new object, and the
     * hotspot path adds client IPs to it. Its SSID and password also name the hotspot the phone
     * creates.
     */
    ConnectionQRCode _qrcode = null;
    /**
     * True while the user has asked the phone to create a hotspot. With no connection object,
     * onStop finishes the activity only when this is set and the progress overlay is visible.
     */
    boolean _bHotspotTrigger = false;
    /**
     * Repeating keep-alive timer from doPhoneKeepAlive. It is replaced on each call and cancelled
     * in endMe.
     */
    Timer _timerKeepAlive = null;
    
    //是否透過QR Code進行連線，用於回報連線失敗的來源
    boolean _bConnectByQRCode = false;
    
    //-----TEXT INPUT 相關變數--
    boolean _bInputTextPortrait = true; //true表示直式
    
    /**
     * Set by startMeActivity from the launched class name and cleared in onResume and finishMe.
     * onPause keeps the locks while it is set, and onSetupView waits while it names the InputText
     * activity.
     */
    String _sShowedActivity = null; //夾帶目前顯示的Activity名稱，若為null表示無Activity在運作
    /**
     * onResume and finishMe set it back to false.
     */
    boolean _bInputTextCanceling = false; //如果為true，表示已由系統端要求關閉InputText，不再重複送出關閉的需求
    /**
     * One-second polling timer that holds a deferred onSetupView until the InputText activity is
     * gone. Null when nothing is waiting.
     */
    Timer _timerSetupView = null;
    
    //-----設定行進間需要的物件--
    AutoConnect _clsAutoConnect = new AutoConnect();
    /**
     * Holds the pressed state of every key. Each touch begin or end flips one key by its tag and
     * the whole packet is sent. onRealSetupView resets it when a new view arrives.
     */
    AiwiPacketSendKey packetSendKey = null;
    /**
     * Update checker created in onCreate. CheckAPKUpdate queries it off the UI thread, and
     * ShowFirstUpdateDlg reads its description.
     */
    APKUpdater m_clsAPKUpdater = null;
    
    //-----設定行進間需要的變數--
    private int INTENT_CODE_PHONE_SETTING = 101;
    /**
     * Request codes that onActivityResult dispatches on. They must stay distinct from each other,
     * from 1 (used by scanQRCode), from PinCodeError.INTENT_PINCODE_ERROR_RETURN and from 99999,
     * which finishes the activity.
     */
    private int INTENT_SETTING_CLOSE_HOTSPOT_CODE = 100;
    private int INTENT_OPEN_LOGIN_ACTIVITY = 1111;
    private int INTENT_OPEN_RECHARGE_ACTIVITY = 1112;
    private int INTENT_ERROR_PAGE_ACTIVITY = 1113;
    private int INTENT_OPEN_BUYITEM_ACTIVITY = 1114;
    int INTENT_ACCOUNT_MENU_ACTIVITY = 1115;
    private int INTENT_QR_CODE_ACTIVITY = 1116;
    private int INTENT_INPUT_TEXT_ACTIVITY = 1117;
    
    /**
     * True while one of the tracked child activities opened for a result is on screen. It blocks
     * other for-result opens except recharge and makes showMainUI and showQueuedDialog queue their
     * work. The matching branch of onActivityResult clears it.
     */
    private boolean _bOpenActivity = false;
    /**
     * Set when showMainUI is asked for while a child activity is open; onActivityResult runs
     * showMainUI once the result arrives.
     */
    private boolean _bQueuedShowMainUI = false;
    
    /**
     * Inflated main screen with the device list, Wi-Fi name and QR button. It is hidden while a
     * controller layout is active.
     */
    private View _vMain = null;
    
    /**
     * Receives discovery refreshes from Broadcast. It is created once in setupMainView and cleared
     * in endMe.
     */
    private Handler handlerBroadcast = null;
    
    /**
     * A copy of Broadcast's list with entries that lack an IP or port removed. It stays null until
     * the first refresh.
     */
    ArrayList<GameZoneDevice> _alGameZone = null; //找到網域內的GameZone裝置列表
    private boolean _isShowedConnectGamezone = false; //是否已經提示過"請連接遊戲盒"了
    GSensorDetector _clsGSensorDetector = new GSensorDetector();
    RecvFileDetector _clsRecvFileDetector = new RecvFileDetector();
    
    /**
     * Wi-Fi state receiver, registered once by startListenWifiName and unregistered in endMe.
     */
    private BroadcastReceiver wifiStateReceiver = null;
    /**
     * Shows the current Wi-Fi SSID; wifiStateReceiver keeps it updated.
     */
    TextView _lblWifiName = null;
    
    //要排隊顯示的Dialog訊息
    private String _sQueuedDialogMessage = "";
    
    /**
     * Handles status messages from HotSpot on the main thread, because the Handler is built while
     * the activity's fields are initialised. It acts on four message kinds and ignores any other
     * what value.
     */
    private Handler handlerHotSpot = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Turning the hotspot off failed, so the system tethering settings open for the user
            // to do it.
            if (msg.what == HotSpot.DISABLE_HOTSPOT_FAILED)
            {
                openWifiAPSetting();
            }
            else if (msg.what == HotSpot.UPDATE_HOTSPOT_FINISH)
            {
                updateHotspotStatus();
            }
            else if (msg.what == HotSpot.HOTSPOT_OPEN_3G_SETTING)
            {
                // HotSpot asks for the mobile network settings. The screen opens for a result
                // under INTENT_CODE_PHONE_SETTING, and onActivityResult then retries
                // createHotSpot.
                _bHotspotTrigger = false;
                Intent intent = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
                ComponentName cName = new ComponentName("com.android.phone", "com.android.phone.Settings");
                intent.setComponent(cName);
                startMeActivity(intent, INTENT_CODE_PHONE_SETTING, true);
            }
            else if (msg.what == HotSpot.HOTSPOT_CLIENT_CONNECTED)
            {
                // A client joined the phone's hotspot; its IP list arrives in the bundle under
                // HotSpot.CLINET_IP.
                Bundle bundle = msg.getData();
                if (bundle != null)
                {
                    String sAllIP = bundle.getString(HotSpot.CLINET_IP);
                    LogManager.Debug(getClass(), "Client IP:" + sAllIP + " Connected!!!");
                    
                    if (sAllIP != null && sAllIP.length() > 0)
                    {
                        if (_clsHotSpot != null)
                        {
                            _clsHotSpot.setEnableDetectClient(false); //當client端連線成功，就結束關閉進入偵測
                            // If a link already exists, the event is only logged. Otherwise the
                            // joined client's IPs are stored in _qrcode as the target and a
                            // connection starts.
                            if (ProtocolManager.singleton().getConnection() != null
                                    && ProtocolManager.singleton().getConnection().isConnected())
                            {
                                LogManager.Debug(getClass(), "Connection is created, skip");
                            }
                            else
                            {
                                _qrcode.MobileCreateHotspotInfo(sAllIP);
                                LogManager.Debug(getClass(), "--> Connect Game Zone automatically.");
                                
                                ConnectGameZone();
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Called when HotSpot reports that creation finished. It checks the result and puts the
     * overlay in one of three states: failure with an OK button, failure after closing a hotspot
     * that has no IP, or a spinner waiting for the device to join.
     */
    private void updateHotspotStatus()
    {
        if (_clsHotSpot == null)
        {
            _bHotspotTrigger = false;
            LogManager.ErrorLog(getClass(), "updateHotspotStatus , _clsHotSpot == null");
        }
        else
        {
            String sIP = _clsHotSpot.getHotspotIP(); //熱點的 IP
            // Creation failed. The trigger is cleared so onStop will not finish the activity, and
            // the overlay switches to a message with an OK button.
            if (_clsHotSpot.IsHotSpotExist() == false) //建置WiFi熱點失敗
            {
                _bHotspotTrigger = false;
                LogManager.ErrorLog(getClass(), "updateHotspotStatus , create hotspot failed");
                uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.DIALOG_BUTTON_OK);
                uiProgressMask.setTextContent(getResourceText(R.string.belbevo_create_hotspot_failed));
            }
            else if (sIP.length() <= 0) //IP為空
            {
                _bHotspotTrigger = false;
                _clsHotSpot.closeHotSpot();
                LogManager.ErrorLog(getClass(), "updateHotspotStatus , sIP.length() <= 0");
                uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.DIALOG_BUTTON_OK);
                uiProgressMask.setVisibility(View.VISIBLE);
                uiProgressMask.setTextContent(getResourceText(R.string.belbevo_create_hotspot_failed));
            }
            else
            //成功開啟WiFi熱點
            {
                LogManager.Debug(getClass(), "updateHotspotStatus , _clsHotSpot.setEnableDetectClient(true)");
                // Client detection is switched on so HotSpot can send HOTSPOT_CLIENT_CONNECTED
                // when the device joins.
                _clsHotSpot.setEnableDetectClient(true);
                
                uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_CIRCLE);
                uiProgressMask.setVisibility(View.VISIBLE);
                String sText = getResourceText(R.string.belbevo_create_hotspot_wait_client);
                // The wait text has %1 and %2 placeholders for the SSID and password. A template
                // 'Join %1 with %2' with SSID abc and password 123 gives 'Join abc with 123'.
                sText = sText.replace("%1", _qrcode.hotSpot_SSID);
                sText = sText.replace("%2", _qrcode.hotSpot_password);
                uiProgressMask.setTextContent(sText);
                // A 100 ms vibration signals that the hotspot is up.
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }
        }
    }
    
    /**
     * Sets up the activity in a fixed order: system layout, overlay views stacked in the order
     * they are added, locks, sensors, discovery and timers. A failure to parse the system layout
     * asset is rethrown as a RuntimeException, so the activity cannot start without it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //--
        _qrcode = new ConnectionQRCode();
        // Default sensor rate of 40 packets per second, 25 ms apart, until the device sends its
        // own rate through onSetupSensor.
        m_iSendCount = 40;
        m_dSendInterval = (double)1000 / m_iSendCount;
        ulStartTime = 0;
        m_iCurSendCount = 0;
        
        //--
        systemConfigureUI = new ConfigureUI();
        // Marks the built-in layout. It is read from the app's assets rather than internal storage
        // and uses module id -1, the same value currentModuleId starts with.
        systemConfigureUI.sourceFromInternalStorage = false;
        systemConfigureUI.moduleId = -1;
        systemConfigureUI.lang = 0;
        systemConfigureUI.version = 0;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
            SAXParser parser = factory.newSAXParser();
            ConfigureUIHandler handler = new ConfigureUIHandler(systemConfigureUI);
            parser.parse(getAssets().open("SystemConfigureUI.xml"), handler);
            // The handler is released once parsing ends; the parsed data stays in
            // systemConfigureUI.
            handler.release();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        // The screen starts on the system layout's scene -1. sceneDict is keyed by the scene id as
        // text, so the asset must define scene -1 for layoutScene to exist.
        currentConfigureUI = systemConfigureUI;
        currentModuleId = -1;
        currentSceneId = -1;
        LOScene layoutScene = currentConfigureUI.sceneDict.get(String.valueOf(currentSceneId));
        
        //--
        BitSet bitsMainId = Tool.byteArrayToBitSet(Tool.shortToByteArray(Short.valueOf(layoutScene.mainViewId).shortValue(), true));
        // Keeps BitSet indices 0 to 12 of the scene's main view id and clears 13 to 15, the flag
        // bits, so currentViewId holds only the view number. The main view id must parse as a
        // short.
        BitSet mainId = new BitSet();
        for (int i = 0; i < 13; i++)
            mainId.set(i, bitsMainId.get(i));
        mainId.set(13, false); // 不代表橫向顯示
        mainId.set(14, false); // 不管主頁面是否開啟狀態
        mainId.set(15, false); // 不管主頁面是否有設定InputText按鈕
        currentViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(mainId, 16), true);
        
        //--
        Tool.setViewWidthHeight(currentConfigureUI, layoutScene.mainViewId);
        // Root surface for generated controller views. Only surface creation does work here: it
        // stores the status bar height in Tool.STATUS_HEIGHT, which loadView later subtracts when
        // placing the sub view. The button callbacks are left empty in this subclass.
        uiRootView = new UISurfaceView(this)
        {
            @Override
            public void onSurfaceDestroyed(SurfaceHolder holder)
            {
                LogManager.Debug(Root.class, "onSurfaceDestroyed");
            }
            
            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }
            
            @Override
            public void onSurfaceCreated(SurfaceHolder holder)
            {
                LogManager.Debug(Root.class, "onSurfaceCreated");
                
                //Get title bar height   
                Tool.STATUS_HEIGHT = Tool.getStatusTitleHeight(Root.this);
                
                LogManager.Debug(getClass(), "Status Bar's Height=" + Tool.STATUS_HEIGHT);
                
                synchronized (holder)
                {
                }
            }
            
            @Override
            public void onButtonTouchMoved(UIButton sender, MotionEvent event)
            {
            }
            
            @Override
            public void onButtonTouchEnded(UIButton sender, MotionEvent event)
            {
            }
            
            @Override
            public void onButtonTouchBegan(UIButton sender, MotionEvent event)
            {
            }
            
            @Override
            public void onButtonExecute(UIButton sender)
            {
            }
        };
        // The scale factors map the design size onto the real screen. applyDimension with
        // COMPLEX_UNIT_PX returns its value unchanged, so scaleX is the screen width over
        // Config.VIEW_WIDTH. With a 1080 px wide screen and a design width of 720, scaleX is 1.5
        // and the scaled width is 1080.
        DisplayMetrics displayMetrics = Tool.getTrueScreenDisplay(this);
        float scaleX = displayMetrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics);
        float scaleY = displayMetrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics);
        // The offsets centre the scaled area. The scaled size equals the screen size up to float
        // truncation, so they come out as 0 or close to it: 1080 against a truncated 1079 gives
        // (1080 - 1079) / 2 = 0.
        int offsetX = (displayMetrics.widthPixels - (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX)) / 2;
        int offsetY = (displayMetrics.heightPixels - (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY)) / 2;
        LogManager.Debug(Root.class, "displayMetrics.widthPixels=" + displayMetrics.widthPixels + " , displayMetrics.heightPixels=" + displayMetrics.heightPixels);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX), (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY), Gravity.LEFT | Gravity.TOP);
        params.leftMargin = offsetX;
        params.topMargin = offsetY;
        _params = new FrameLayout.LayoutParams((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX), (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY), Gravity.LEFT | Gravity.TOP);
        _params.leftMargin = offsetX;
        _params.topMargin = offsetY;
        uiFrame = new FrameLayout(this);
        // The controller surface and its frame start invisible; hideMainUI shows them when a
        // connection begins.
        uiRootView.setVisibility(View.INVISIBLE);
        uiFrame.addView(uiRootView);
        addContentView(uiFrame, params);
        uiFrame.setVisibility(View.INVISIBLE);
        
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX),
                (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY), Gravity.LEFT | Gravity.TOP);
        params1.leftMargin = offsetX;
        params1.topMargin = offsetY;
        // Overlay whose buttons drive the hotspot flow. Button type 1 (OK) shows a spinner,
        // creates HotSpot on first use, sets _bHotspotTrigger and creates the hotspot from the
        // SSID and password in _qrcode. Type 0 (Cancel) clears the trigger, releases the
        // connection and hides the overlay.
        uiProgressMask = new UIProgressMask(this)
        {
            @Override
            public void onButtonClick(int ButtonType)
            {
                if (ButtonType == 1) //OK
                {
                    uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_CIRCLE);
                    uiProgressMask.setVisibility(View.VISIBLE);
                    
                    uiProgressMask.setTextContent(getResourceText(R.string.belbevo_create_hotspot_ing));
                    
                    if (_clsHotSpot == null)
                    {
                        _clsHotSpot = HotSpot.getInstance(Root.this, handlerHotSpot);
                    }
                    
                    _bHotspotTrigger = true;
                    _clsHotSpot.createHotSpot(_qrcode.hotSpot_SSID, _qrcode.hotSpot_password, true);
                    
                }
                else if (ButtonType == 0) //Cancel
                {
                    _bHotspotTrigger = false;
                    ReleaseConnectionResource();
                    uiProgressMask.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Returning true consumes every touch on the overlay, so taps do not reach the views under
        // it while it is visible.
        uiProgressMask.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        uiProgressMask.setVisibility(View.INVISIBLE);
        addContentView(uiProgressMask, params1);
        
        // The device list screen is wired up before it is added; setupMainView also starts
        // discovery.
        _vMain = LayoutInflater.from(this).inflate(R.layout.main, null);
        setupMainView(_vMain);
        addContentView(_vMain, params1);
        
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX),
                (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY), Gravity.LEFT | Gravity.TOP);
        params2.leftMargin = offsetX;
        params2.topMargin = offsetY;
        uiKeyboard = new UIKeyboard(this);
        // The keyboard swallows touches the same way, so key presses cannot fall through to the
        // controller surface.
        uiKeyboard.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        uiKeyboard.setVisibility(View.INVISIBLE);
        addContentView(uiKeyboard, params2);
        
        // Weak-network badge sized and placed in design units (368 by 133 at 137, 393) converted
        // by Tool.GetScalePixelSize. It is added after the keyboard and list screen so it draws
        // above them.
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)Tool.GetScalePixelSize(this, 368, TypedValue.COMPLEX_UNIT_PX), (int)Tool.GetScalePixelSize(this, 133,
                TypedValue.COMPLEX_UNIT_PX), Gravity.LEFT | Gravity.TOP);
        params3.leftMargin = (int)Tool.GetScalePixelSize(this, 137, TypedValue.COMPLEX_UNIT_PX);
        params3.topMargin = (int)Tool.GetScalePixelSize(this, 393, TypedValue.COMPLEX_UNIT_PX);
        weakNetworkImage = new ImageView(this);
        weakNetworkImage.setImageResource(R.drawable.weak_network);
        weakNetworkImage.setVisibility(View.INVISIBLE);
        addContentView(weakNetworkImage, params3);
        
        // A 320 by 30 design-unit strip at the top left, shared by the connection type label and
        // the Test Version label, so the two overlap.
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 320, displayMetrics) * scaleX),
                (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 30, displayMetrics) * scaleY), Gravity.LEFT | Gravity.TOP);
        params4.leftMargin = offsetX;
        params4.topMargin = offsetY;
        connectionTypeIndicator = new TextView(this);
        connectionTypeIndicator.setText(getResourceText(R.string.belbevo_connection_type_default));
        connectionTypeIndicator.setVisibility(View.INVISIBLE);
        addContentView(connectionTypeIndicator, params4);
        
        _txtAPITest = new TextView(this);
        _txtAPITest.setText("Test Version");
        _txtAPITest.setVisibility(View.INVISIBLE);
        _txtAPITest.setTextColor(Color.RED);
        addContentView(_txtAPITest, params4);
        
        // FULL_WAKE_LOCK keeps the screen on while the controller is in use; onPause and onResume
        // release and retake it.
        PowerManager pManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Aiwi-WakeLock");
        wakeLock.acquire();
        
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Aiwi-WifiLock");
        LogManager.Debug(Root.class, "wifiLock.acquire();");
        wifiLock.acquire();
        
        // The update check runs on a plain thread. CheckAPKUpdate posts to handlerUpdate, which
        // shows the dialog on the main thread.
        m_clsAPKUpdater = new APKUpdater(this);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                CheckAPKUpdate();
            }
        });
        thread.start();
        
        // Reads the sensor list and builds the sensor listener and packetSendKey. onResume
        // registers that listener, so this must run in onCreate.
        initParams();
        
        // *********************************************
        // 如啟動時帶有QR Code，直接連線
        Bundle bundle = getIntent().getExtras();
        // Any extras lead here. The spinner shows, touches are blocked, and parsing runs 10 ms
        // later on a daemon timer thread, so onCreate finishes before the connection attempt
        // starts.
        if (bundle != null)
        {
            String sCurQRCode = bundle.getString("QR_CODE");
            final String sQRCode = getWantedQRCode(sCurQRCode);
            
            uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_CIRCLE);
            uiProgressMask.setVisibility(View.VISIBLE);
            uiRootView.setTouchable(false);
            
            Timer timer = new Timer("StartConnectOnCreate", true);
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    parseQRCodeData(sQRCode);
                }
            }, 10);
            
        }
        
        // *********************************************
        // 檢查網域內是否有設備IP
        Timer timerCheckIP = new Timer("CheckIP", true);
        // Ten seconds after start, on the UI thread: with no IP address a dialog is shown or
        // queued; with an IP but an empty device list, a toast says no device was detected.
        timerCheckIP.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        if (Tool.isExistIPAddress() == false)
                        {
                            showQueuedDialog(getResourceText(R.string.root_check_no_ip));
                        }
                        else
                        {
                            if (_alGameZone == null || _alGameZone.size() <= 0)
                            {
                                Toast.makeText(getApplicationContext(), getResourceText(R.string.root_not_detect_gamezone), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }, 10000);
        
        // *********************************************
        // 監聽WiFi變化
        startListenWifiName(this);
        
        // *********************************************
        // 開始執行保活的動作
        doPhoneKeepAlive();
    }
    
    /**
     * Registers one receiver for Wi-Fi network state changes on the given context. A null context
     * or an already registered receiver makes the call do nothing.
     */
    private void startListenWifiName(final Context c)
    {
        if (c == null)
        {
            return;
        }
        if (wifiStateReceiver != null)
        {
            return;
        }
        wifiStateReceiver = new BroadcastReceiver()
        {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent == null)
                {
                    return;
                }
                String action = intent.getAction();
                if (action == null)
                {
                    return;
                }
                // Only NETWORK_STATE_CHANGED_ACTION is handled. CONNECTED shows the SSID from
                // WifiInfo.getSSID(), which wraps a UTF-8 name in double quotes; any other
                // detailed state shows the 'not connected' text.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null)
                    {
                        if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    WifiManager wifiManager = (WifiManager)c.getSystemService(WIFI_SERVICE);
                                    WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                                    _lblWifiName.setText(wifiinfo.getSSID());
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _lblWifiName.setText(getResourceText(R.string.root_wifi_not_connected));
                                }
                            });
                        }
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        c.registerReceiver(wifiStateReceiver, filter);
    }
    
    /**
     * Wires the device list screen. It creates the discovery handler on the first call, scales the
     * views, fills the list, connects list taps and buttons, and starts Broadcast discovery.
     */
    private void setupMainView(View vMain)
    {
        if (handlerBroadcast == null)
        {
            handlerBroadcast = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    // A discovery refresh. The device list is cloned so the filtering below
                    // changes only this copy; entries with no IP or a port of 0 or less are
                    // dropped, and the list is redrawn.
                    if (msg.what == Broadcast.REFRESH_GAMEZONE_DEVICE)
                    {
                        ArrayList<GameZoneDevice> alGameZone = Broadcast.getInstance(null).getAllGameZoneDevice();
                        _alGameZone = (ArrayList<GameZoneDevice>)alGameZone.clone();
                        StringBuilder detail = new StringBuilder();
                        detail.append("[SHOW GAMEZONE LIST]\n");
                        detail.append("{\n");
                        // Walks from the end so remove(i) never shifts an entry not yet visited.
                        // With [A, B, C] where B has no port, C is kept, B is removed, then A is
                        // kept.
                        for (int i = _alGameZone.size() - 1; i >= 0; i--)
                        {
                            GameZoneDevice clsGameZoneDevice = _alGameZone.get(i);
                            if (clsGameZoneDevice != null)
                            {
                                detail.append(String.format("LobbyInfo=%s\n", clsGameZoneDevice.LobbyInfo));
                                detail.append(String.format("Ports=%s\n", clsGameZoneDevice.Ports));
                                if (clsGameZoneDevice.getIPs().length() <= 0 || clsGameZoneDevice.getFirstPort() <= 0)
                                {
                                    _alGameZone.remove(i);
                                }
                            }
                        }
                        detail.append("}\n");
                        
                        refreshGameZoneList();
                        
                        return;
                    }
                }
            };
        }
        
        Button btnMainTitle = (Button)vMain.findViewById(R.id.btnMainTitle);
        TextView lblMainNote = (TextView)vMain.findViewById(R.id.lblMainNote);
        ListView mainListView = (ListView)vMain.findViewById(R.id.mainListView);
        LinearLayout llSearchGameZone = (LinearLayout)_vMain.findViewById(R.id.llSearchGameZone);
        ProgressBar pbNoGameZone = (ProgressBar)vMain.findViewById(R.id.pbNoGameZone);
        TextView lblSearchGamezone = (TextView)vMain.findViewById(R.id.lblSearchGamezone);
        TextView lblNotFind = (TextView)vMain.findViewById(R.id.lblNotFind);
        ImageView ivWifi = (ImageView)vMain.findViewById(R.id.ivWifi);
        _lblWifiName = (TextView)vMain.findViewById(R.id.lblWifiName);
        Button btnQRCode = (Button)vMain.findViewById(R.id.btnQRCode);
        
        // Each view is resized by Tool.ScaleView for this screen.
        Tool.ScaleView(this, btnMainTitle);
        Tool.ScaleView(this, lblMainNote);
        Tool.ScaleView(this, mainListView);
        Tool.ScaleView(this, llSearchGameZone);
        Tool.ScaleView(this, pbNoGameZone);
        Tool.ScaleView(this, lblSearchGamezone);
        Tool.ScaleView(this, ivWifi);
        Tool.ScaleView(this, _lblWifiName);
        Tool.ScaleView(this, btnQRCode);
        Tool.ScaleView(this, lblNotFind);
        
        Tool.setTextContent(getApplicationContext(),
                            lblMainNote,
                            getString(R.string.main_qrcode_desc),
                            R.drawable.icon_app);
        
        // ----
        refreshGameZoneList();
        // A tap connects to the listed device, looked up again by name in the current list.
        // _bConnectByQRCode is cleared so a failure is logged with code -2.
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                LogManager.FrameworkLog(getClass(), "mainListView.setOnItemClickListener");
                
                final GameZoneDevice item = (GameZoneDevice)parent.getItemAtPosition(position);
                if (item != null)
                {
                    _bConnectByQRCode = false;
                    GameZoneDevice clsGameZoneDevice = getGameZoneByName(item);
                    ConnectGameZone(clsGameZoneDevice);
                }
            }
        });
        
        // Broadcast.getInstance gets the WifiManager here, ahead of the later calls that pass
        // null. The handler is set before start so the first refresh reaches it.
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        Broadcast.getInstance(wifiManager).setHandler(handlerBroadcast);
        Broadcast.getInstance(null).start();
        
        // The QR button opens QRCodeMain for a result; RESULT_OK from it starts the scanner
        // through scanQRCode.
        btnQRCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openActivity(QRCodeMain.class, INTENT_QR_CODE_ACTIVITY, "", true);
            }
        });
        
        // The 'not found' label opens Config.URL_NEED_GAMEZONE through Tool.GoDownloadURL.
        lblNotFind.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Tool.GoDownloadURL(Root.this, Config.URL_NEED_GAMEZONE);
            }
        });
    }
    
    /**
     * Redraws the device list and may start an automatic connection. A null list only shows the
     * searching panel.
     */
    private void refreshGameZoneList()
    {
        LinearLayout llSearchGameZone = (LinearLayout)_vMain.findViewById(R.id.llSearchGameZone);
        
        if (_alGameZone != null)
        {
            ListView mainListView = (ListView)_vMain.findViewById(R.id.mainListView);
            
            // 移除Adapter之間的Divider
            mainListView.setDivider(null);
            
            // Auto Connect
            String sConnectedTVName = Tool.GetStringPreferences(this, Config.NAME_CONNECTED_TV);
            // Auto-connect: the first listed device whose non-empty ServerName equals the saved
            // name, ignoring case, is connected, but only while no attempt is active.
            // DirectConnect sets IsConnected, so later refreshes do not start a second attempt.
            // Saving an empty name on manual disconnect stops any match.
            for (int i = 0; i < _alGameZone.size(); i++)
            {
                GameZoneDevice clsGameZoneDevice = _alGameZone.get(i);
                if (clsGameZoneDevice != null)
                {
                    if (_clsAutoConnect.IsConnected == false)
                    {
                        if (Tool.isStringEmpty(clsGameZoneDevice.ServerName) == false)
                        {
                            if (clsGameZoneDevice.ServerName.equalsIgnoreCase(sConnectedTVName))
                            {
                                ConnectGameZone(clsGameZoneDevice);
                                break;
                            }
                        }
                    }
                }
            }
            
            // A fresh adapter is built from _alGameZone on every refresh.
            GameZoneArrayAdapter listAdapter = new GameZoneArrayAdapter(this, _alGameZone);
            
            mainListView.setAdapter(listAdapter);
            
            // The searching panel shows only when the filtered list is empty.
            if (_alGameZone.size() <= 0)
            {
                llSearchGameZone.setVisibility(View.VISIBLE);
            }
            else
            {
                llSearchGameZone.setVisibility(View.INVISIBLE);
                
                // 延遲10秒提示如果還沒有連接遊戲盒
                if (Tool.GetBooleanPreferences(getApplicationContext(), Tool.TAG_IS_CONNECTED, false) == false)
                {
                    // Until some connection result has ever stored TAG_IS_CONNECTED, each refresh
                    // with devices schedules a 10-second reminder. The reminder rechecks the
                    // preference and list size, and _isShowedConnectGamezone limits it to one
                    // toast per run of the activity.
                    Timer timer = new Timer("isShowedConnectGamezone", true);
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            runOnUiThread(new Runnable()
                            {
                                
                                @Override
                                public void run()
                                {
                                    if (Tool.GetBooleanPreferences(getApplicationContext(), Tool.TAG_IS_CONNECTED, false) == false)
                                    {
                                        if (_alGameZone.size() > 0)
                                        {
                                            if (_isShowedConnectGamezone == false)
                                            {
                                                _isShowedConnectGamezone = true;
                                                Toast.makeText(getApplicationContext(), getResourceText(R.string.root_please_connect_gamezone), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }, 10000);
                }
            }
        }
        else
        {
            llSearchGameZone.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Finds the device in _alGameZone with the same ServerName, ignoring case. When the query has
     * a non-empty ServerID, that must match too; otherwise the first name match wins. Returns null
     * for a null list, a null or empty name, or no match. Example: the query {Box, id 2} skips
     * {Box, id 1} and returns {Box, id 2}.
     */
    private GameZoneDevice getGameZoneByName(GameZoneDevice clsDevice)
    {
        if (_alGameZone == null)
        {
            return (null);
        }
        if (clsDevice.ServerName == null)
        {
            return (null);
        }
        if (clsDevice.ServerName.length() <= 0)
        {
            return (null);
        }
        for (int i = 0; i < _alGameZone.size(); i++)
        {
            GameZoneDevice clsGameZoneDevice = _alGameZone.get(i);
            if (clsGameZoneDevice != null)
            {
                if (clsGameZoneDevice.ServerName.equalsIgnoreCase(clsDevice.ServerName))
                {
                    if (clsDevice.ServerID != null)
                    {
                        if (clsDevice.ServerID.length() > 0)
                        {
                            if (clsGameZoneDevice.ServerID.equalsIgnoreCase(clsDevice.ServerID))
                            {
                                return (clsGameZoneDevice);
                            }
                        }
                        else
                        {
                            return (clsGameZoneDevice);
                        }
                    }
                    else
                    {
                        return (clsGameZoneDevice);
                    }
                }
            }
        }
        return (null);
    }
    
    /**
     * Teardown goes through endMe, which ends by killing the process.
     */
    @Override
    protected void onDestroy()
    {
        LogManager.Debug(Root.class, "----onDestroy");
        
        endMe();
        
        super.onDestroy();
    }
    
    // 關閉Socket 和 連線也初始化
    private void ReleaseConnectionResource()
    {
        // Tears down a connection in a fixed order: clear the auto-connect flag, stop and join the
        // sensor thread, disconnect, release the protocol manager, then close any hotspot. The
        // last three steps each have their own try block, so one failure does not skip the rest.
        // The numbered log lines show how far it got.
        LogManager.ErrorLog(getClass(), "(1)");
        // AutoConnect
        _clsAutoConnect.IsConnected = false;
        
        // Stop GSensor
        StopGSensor();
        
        LogManager.ErrorLog(getClass(), "(2)");
        // Try disconnect
        try
        {
            ProtocolManager.singleton().disconnect();
        }
        catch (Exception e)
        {
        }
        
        LogManager.ErrorLog(getClass(), "(3)");
        // Try release
        try
        {
            ProtocolManager.singleton().release();
        }
        catch (Exception e)
        {
        }
        
        LogManager.ErrorLog(getClass(), "(4)");
        // 如果熱點為開啟的狀態，則關閉
        try
        {
            TryCloseHotspot();
        }
        catch (Exception e)
        {
        }
        LogManager.ErrorLog(getClass(), "(5)");
    }
    
    /**
     * Decides whether leaving the foreground ends the app. A connected link keeps it alive. With
     * no connection object, it stays unless the progress overlay is visible and a user-started
     * hotspot is pending. A connection object that exists but is not connected leaves bFinish
     * true, so the app finishes.
     */
    @Override
    protected void onStop()
    {
        LogManager.Debug(getClass(), "onStop()");
        boolean bFinish = true;
        if (ProtocolManager.singleton().getConnection() != null)
        {
            if (ProtocolManager.singleton().getConnection().isConnected())
            {
                LogManager.Debug(getClass(), "onStop() -- isConnected(),return");
                bFinish = false;
            }
        }
        else
        {
            if (uiProgressMask.getVisibility() != View.VISIBLE)
            {
                LogManager.Debug(getClass(), "onStop() -- uiProgressMask is not visible,return");
                bFinish = false;
            }
            else
            {
                if (_bHotspotTrigger == false)
                {
                    LogManager.Debug(getClass(), "onStop() -- _bHotspotTrigger == false,return");
                    bFinish = false;
                }
            }
        }
        
        if (bFinish)
        {
            finishMe();
        }
        
        super.onStop();
    }
    
    /**
     * Pauses drawing and unregisters the listener for each sensor present. Only when no child
     * activity is showing does it release the locks and report phone status 1. If the activity is
     * finishing, endMe tears everything down here.
     */
    @Override
    protected void onPause()
    {
        LogManager.Debug(getClass(), "onPause()");
        if (uiRootView != null)
        {
            uiRootView.setPause(true);
        }
        
        super.onPause();
        
        if (isHavingSensorAcc)
        {
            sensorManager.unregisterListener(sensorEventListener, accSensor);
        }
        if (isHavingSensorGyro)
        {
            sensorManager.unregisterListener(sensorEventListener, gyroSensor);
        }
        if (isHavingSensorMr)
        {
            sensorManager.unregisterListener(sensorEventListener, mrSensor);
        }
        if (_sShowedActivity == null)
        {
            wakeLock.release();
            wifiLock.release();
            try
            {
                ProtocolManager.singleton().sendPhoneStatus(this, 1);
            }
            catch (Exception e)
            {
                LogManager.Debug(Root.class, e.toString());
            }
        }
        if (this.isFinishing())
        {
            LogManager.ErrorLog(getClass(), "---> has called finish()");
            endMe();
        }
    }
    
    /**
     * Mirror of onPause. It refreshes the test label, shows the keyboard again if it was up,
     * re-registers sensors at SENSOR_DELAY_FASTEST, retakes any lock not held and reports status
     * 0. Clearing _sShowedActivity here is what lets a waiting onSetupView go ahead after
     * InputText closes.
     */
    @Override
    protected void onResume()
    {
        LogManager.Debug(getClass(), "onResume()");
        
        // 確認當前App的模式
        checkTestEnvironment();
        
        super.onResume();
        if (uiKeyboard.getVisibility() == View.VISIBLE)
        {
            uiKeyboard.showKeyboard();
        }
        if (isHavingSensorAcc)
        {
            sensorManager.registerListener(sensorEventListener, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (isHavingSensorGyro)
        {
            sensorManager.registerListener(sensorEventListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (isHavingSensorMr)
        {
            sensorManager.registerListener(sensorEventListener, mrSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (wakeLock.isHeld() == false)
        {
            wakeLock.acquire();
        }
        if (wifiLock.isHeld() == false)
        {
            LogManager.Debug(Root.class, "wifiLock.acquire();");
            wifiLock.acquire();
        }
        try
        {
            ProtocolManager.singleton().sendPhoneStatus(this, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        _sShowedActivity = null;
        _bInputTextCanceling = false;
    }
    
    /**
     * Results are checked in order. Code 99999 in either field finishes the app, then the known
     * request codes are matched, then result codes handle the rest, such as the scanner's request
     * code 1. Unless a branch returned early, any queued main-screen switch and queued dialog are
     * replayed at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogManager.Debug(getClass(), "Root::onActivityResult , requestCode=" + requestCode + " , resultCode=" + resultCode);
        
        if (requestCode == 99999 || resultCode == 99999)
        {
            finishMe();
            return;
        }
        
        if (requestCode == INTENT_QR_CODE_ACTIVITY)
        {
            //從QR Code的列表回來
            _bOpenActivity = false;
            
            // RESULT_OK from the QR list starts the camera scan.
            if (resultCode == Activity.RESULT_OK)
            {
                scanQRCode();
            }
        }
        else if (requestCode == INTENT_SETTING_CLOSE_HOTSPOT_CODE)
        {}
        else if (requestCode == INTENT_CODE_PHONE_SETTING)
        {
            // Back from the mobile network settings: the hotspot is created again with the last
            // SSID and password, passing false as the third argument.
            if (_clsHotSpot != null)
            {
                _clsHotSpot.createHotSpot(_qrcode.hotSpot_SSID, _qrcode.hotSpot_password, false);
            }
            else
            {
                LogManager.ErrorLog(getClass(), "Root::onActivityResult , _clsHotSpot == null");
            }
        }
        else if (requestCode == INTENT_OPEN_LOGIN_ACTIVITY)
        {
            // After login, the user snapshot is fetched with flags 5 and keep-alive is restarted.
            // That starts it now even if it returned early in onCreate for lack of a token or
            // DYID.
            _bOpenActivity = false;
            
            // 啟動後開始要確認目前的_userCommSnapshot.DirtyFlags
            getUserCommSnapshot("5");
            
            // 開始執行保活的動作
            doPhoneKeepAlive();
        }
        else if (requestCode == INTENT_ACCOUNT_MENU_ACTIVITY)
        {
            _bOpenActivity = false;
            
            // Account menu results. Logout clears the credentials and reopens login. Disconnect
            // empties the saved device name, so auto-connect will not pick that device again, and
            // returns to the list.
            if (resultCode == Tool.ACTIVITY_LOGOUT) // 登出帳號
            {
                // 使用者登出
                logoutUser();
            }
            else if (resultCode == Tool.MENU_DISCONNECT) // 中斷連線
            {
                // Save Connected TV Name
                Tool.SaveStringPreferences(this, Config.NAME_CONNECTED_TV, "");
                DisconnectAndShowMain();
            }
        }
        else if (requestCode == INTENT_INPUT_TEXT_ACTIVITY)
        {
            _bOpenActivity = false;
        }
        else if (requestCode == INTENT_ERROR_PAGE_ACTIVITY)
        {
            _bOpenActivity = false;
        }
        else if (requestCode == INTENT_OPEN_RECHARGE_ACTIVITY)
        {
            _bOpenActivity = false;
        }
        else if (requestCode == INTENT_OPEN_BUYITEM_ACTIVITY)
        {
            _bOpenActivity = false;
        }
        else if (resultCode == PinCodeError.INTENT_PINCODE_ERROR_RETURN)
        {
            // These result-code branches run only for request codes not matched above, such as the
            // scanner's 1 and the PIN page's own code.
            _bOpenActivity = false;
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            // RESULT_OK carries either a PIN from the PIN page, which retries the last connection
            // with it, or a scanner result under SCAN_RESULT.
            if (data.getStringExtra(PinCodeError.PIN_NAME) != null)
            {
                _bOpenActivity = false;
                String sPinCode = data.getStringExtra(PinCodeError.PIN_NAME);
                ConnectGameZone(_qrcode, sPinCode);
                return;
            }
            else
            {
                final String sQRCode = data.getStringExtra("SCAN_RESULT");
                LogManager.Debug(getClass(), "sQRCode=" + sQRCode);
                if (sQRCode == null)
                {
                    return;
                }
                
                // The scan text is normalised, then parsed on a daemon timer thread, the same way
                // as the launch path in onCreate.
                String scanResult = getWantedQRCode(sQRCode);
                final String scanResultFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                LogManager.Debug(Root.class, String.format("scanResult:%s, scanResultFormat:%s", scanResult, scanResultFormat));
                
                // 透過QRCode進行連線
                Timer timer = new Timer("StartConnectDevice", true);
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        parseQRCodeData(scanResult);
                    }
                }, 0);
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // A cancelled result, such as backing out of the scanner, returns to the device list.
            LogManager.Debug(Root.class, "RESULT_CANCELED");
            showMainUI();
        }
        else
        {
            LogManager.Debug(getClass(), "Root::onActivityResult , resultCode= " + resultCode + ", nothing handle");
        }
        
        // isOpenActivity
        if (_bQueuedShowMainUI)
        {
            // Replays a showMainUI that was queued while a child activity was open. If another
            // activity is still flagged as open, showMainUI queues it again.
            _bQueuedShowMainUI = false;
            showMainUI();
        }
        // A queued dialog is shown 100 ms later on the UI thread. The message is read and cleared
        // before showing, so it appears once even if this path runs twice.
        if (_sQueuedDialogMessage.length() > 0)
        {
            Timer timer = new Timer("timerShowQueueDialog", true);
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_sQueuedDialogMessage.length() <= 0)
                            {
                                return;
                            }
                            final String sMessage = _sQueuedDialogMessage;
                            _sQueuedDialogMessage = "";
                            Tool.showDialog(Root.this,
                                            sMessage,
                                            getResourceText(R.string.belbevo_button_ok),
                                            true);
                        }
                    });
                }
            }, 100);
        }
    }
    
    /**
     * Back opens the options menu instead of closing the activity; its single item either
     * disconnects or exits.
     */
    public void onBackPressed()
    {
        LogManager.Debug(getClass(), "Root::onBackPressed()");
        openOptionsMenu();
        return;
    }
    
    /**
     * Adds item 0, titled 'cancel connection' when linked and 'exit' otherwise.
     * onOptionsItemSelected checks the link again rather than trusting the title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean bConnected = false;
        if (ProtocolManager.singleton().getConnection() != null)
        {
            if (ProtocolManager.singleton().getConnection().isConnected())
            {
                bConnected = true;
            }
        }
        if (bConnected)
        {
            menu.add(0, 0, 0, getResources().getText(R.string.belbevo_menu_cancel_connect).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        else
        {
            menu.add(0, 0, 0, getResources().getText(R.string.system_menu_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
                // Item 0 while linked empties the saved device name and returns to the list;
                // otherwise it finishes the app.
                if (ProtocolManager.singleton().getConnection() != null && ProtocolManager.singleton().getConnection().isConnected())
                {
                    // 中斷連線
                    Tool.SaveStringPreferences(this, Config.NAME_CONNECTED_TV, "");
                    DisconnectAndShowMain();
                    break;
                }
                LogManager.Debug(Root.class, "結束程式");
                finishMe();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Parses a normalised QR string into _qrcode and starts connecting. A parse exception returns
     * to the list with a format error, and a code with no IP means the device is off the network.
     * Otherwise the attempt is marked as QR-based and ConnectGameZone runs. UI work is posted
     * because this runs off the UI thread.
     */
    private void parseQRCodeData(String content)
    {
        if (uiRootView != null)
        {
            uiRootView.setTouchable(false);
        }
        try
        {
            _qrcode.parse(content);
            // A scanned code never describes a phone-made hotspot, and any client detection left
            // from an earlier hotspot is stopped.
            _qrcode.isMobileCreateHotspot = false;
            if (_clsHotSpot != null)
            {
                _clsHotSpot.setEnableDetectClient(false);
            }
        }
        catch (Exception e)
        {
            LogManager.ErrorLog(getClass(), "parseQRCodeData error:" + e.getMessage());
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            uiProgressMask.setVisibility(View.INVISIBLE);
                            if (uiRootView != null)
                            {
                                uiRootView.setTouchable(true);
                            }
                        }
                    };
                    
                    showMainUI();
                    showQueuedDialog(getResourceText(R.string.root_qrcode_format_error));
                }
            });
            return;
        }
        
        // QR Code內沒有IP，提示遊戲盒不在網路上
        if (_qrcode.iplist.size() <= 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showMainUI();
                    showQueuedDialog(getResourceText(R.string.root_qrcode_gamezone_off_network));
                }
            });
        }
        else
        {
            _bConnectByQRCode = true;
            LogManager.Debug(Root.class, "parseQRCodeData");
            ConnectGameZone();
        }
    }
    
    // *************************************************************************************************************************
    // ConnectGameZone
    // *************************************************************************************************************************
    private void ConnectGameZone()
    {
        // Connects with _qrcode as already filled by a QR parse or by hotspot client IPs; the list
        // screen is hidden first.
        hideMainUI();
        LogManager.Debug(Root.class, "ConnectGameZone(1)");
        DirectConnect();
    }
    
    /**
     * Builds a new ConnectionQRCode from the device's IP list and first port, makes it _qrcode,
     * then connects. A device without IPs or with a port of 0 or less is skipped with a log entry.
     */
    private void ConnectGameZone(GameZoneDevice clsGameZoneDevice)
    {
        if (clsGameZoneDevice == null)
        {
            LogManager.ErrorLog(getClass(), "Root::ConnectGameZone , clsGameZoneDevice == null --> return");
            return;
        }
        
        ConnectionQRCode qr_code = new ConnectionQRCode();
        
        String sIPs = clsGameZoneDevice.getIPs();
        if (sIPs.length() <= 0)
        {
            LogManager.ErrorLog(getClass(), "Root::ConnectGameZone , sIPs.length() <= 0");
            return;
        }
        int iPort = clsGameZoneDevice.getFirstPort();
        if (iPort <= 0)
        {
            LogManager.ErrorLog(getClass(), "Root::ConnectGameZone , getFirstPort() <= 0");
            return;
        }
        //
        _clsAutoConnect.ConnectingTVName = clsGameZoneDevice.ServerName;
        _qrcode = qr_code;
        hideMainUI();
        _qrcode.setGameZoneDevice(sIPs, iPort);
        LogManager.FrameworkLog(getClass(), String.format("Connect IP:%s , Port:%d", sIPs, iPort));
        LogManager.Debug(Root.class, "ConnectGameZone(2)");
        DirectConnect();
    }
    
    /**
     * Retries with the PIN typed on the PIN page. DirectConnect reads _qrcode, so the PIN reaches
     * the connection only when qr_code is that same object, as in the one call from
     * onActivityResult.
     */
    private void ConnectGameZone(ConnectionQRCode qr_code, String sPinCode)
    {
        if (qr_code == null)
        {
            LogManager.ErrorLog(getClass(), "Root::ConnectGameZone , qr_code == null --> return");
            return;
        }
        if (sPinCode == null)
        {
            LogManager.ErrorLog(getClass(), "Root::ConnectGameZone , sPinCode == null --> return");
            return;
        }
        
        hideMainUI();
        qr_code.connectionPincode = sPinCode;
        LogManager.Debug(Root.class, "ConnectGameZone(3)");
        DirectConnect();
    }
    
    /**
     * IsConnected is set before the thread starts, so discovery refreshes cannot start another
     * attempt in the meantime. The daemon thread registers this activity as context and callback
     * on the singleton, then calls connectToHost. Results arrive through onDidConnectToHost and
     * onConnectingInfo.
     */
    private void DirectConnect()
    {
        // For Auto Connect
        _clsAutoConnect.IsConnected = true;
        
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ProtocolManager.singleton().setContext(Root.this);
                ProtocolManager.singleton().setCallback(Root.this);
                LogManager.Debug(Root.class, "BEGIN DirectConnect");
                ProtocolManager.singleton().connectToHost(Root.this, _qrcode);
                LogManager.Debug(Root.class, "END DirectConnect");
                
            }
        });
        thread.setName("tryConnectThread");
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Press handling. Scene, keyboard and close buttons act on execute rather than on touch, so
     * they send nothing here. Any other button marks its tag as pressed in packetSendKey and sends
     * the whole key packet; send errors are printed and dropped.
     */
    final void handleButtonTouchBegan(ConfigureUI config, UIButton sender, MotionEvent event)
    {
        LogManager.Debug(Root.class, String.format("onButtonTouchBegan, name:%s, id:%d", sender.getName(), sender.getTag()));
        switch (sender.getType())
        {
            case ConfigureUI.BUTTON_TYPE_LAUNCH_SCENE:
            case ConfigureUI.BUTTON_TYPE_LAUNCH_KEYBOARD:
            case ConfigureUI.BUTTON_TYPE_CLOSE_CONNECTION:
                break;
            
            default:
                packetSendKey.setKeyStatus(sender.getTag(), true);
                try
                {
                    ProtocolManager.singleton().sendKey(this, packetSendKey);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * Release counterpart: the same three types are skipped, and any other button marks its tag
     * released and sends the packet.
     */
    final void handleButtonTouchEnd(ConfigureUI config, UIButton sender, MotionEvent event)
    {
        LogManager.Debug(Root.class, String.format("%s onButtonTouchEnd", sender.getName()));
        switch (sender.getType())
        {
            case ConfigureUI.BUTTON_TYPE_LAUNCH_SCENE:
            case ConfigureUI.BUTTON_TYPE_LAUNCH_KEYBOARD:
            case ConfigureUI.BUTTON_TYPE_CLOSE_CONNECTION:
                break;
            
            default:
                packetSendKey.setKeyStatus(sender.getTag(), false);
                try
                {
                    ProtocolManager.singleton().sendKey(this, packetSendKey);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * Splits the caller's view id into flag (BitSet indices 13 to 15 moved to 0 to 2) and
     * handleViewId (indices 0 to 12, flags cleared), then acts by button type.
     */
    final void handleButtonExecute(ConfigureUI config, short sceneId, short viewId, UIButton sender)
    {
        BitSet bitsViewId = Tool.byteArrayToBitSet(Tool.shortToByteArray(viewId, true));
        BitSet flag = new BitSet(3);
        for (int i = 0; i < 3; i++)
        {
            flag.set(i,
                     bitsViewId.get(i + 13));
        }
        
        BitSet tempViewId = new BitSet();
        for (int i = 0; i < 13; i++)
        {
            tempViewId.set(i, bitsViewId.get(i));
        }
        tempViewId.set(13, false);
        tempViewId.set(14, false);
        tempViewId.set(15, false);
        short handleViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(tempViewId, 16), true);
        
        switch (sender.getType())
        {
            // Scene button. Pressing it for the scene already shown does nothing. Otherwise the
            // scene becomes current and its main view id is stored without flags. The scene is
            // then loaded as a local, visible change, the keyboard is hidden and the device is
            // told the new layout. currentModuleId changes only if that send does not throw.
            case ConfigureUI.BUTTON_TYPE_LAUNCH_SCENE:
                LogManager.Debug(Root.class, String.format("%s onButtonExecute", sender.getName()));
                short sceneIdShort = (short)sender.getLaunchSceneId();
                if (sceneIdShort == currentSceneId)
                {
                    LogManager.Debug(Root.class, "sceneid=" + sceneIdShort + " is the same");
                    return;
                }
                
                currentConfigureUI = config;
                currentSceneId = (short)sender.getLaunchSceneId();
                LOScene layoutScene = config.sceneDict.get(String.valueOf(currentSceneId));
                
                //--
                BitSet bitsMainId = Tool.byteArrayToBitSet(Tool.shortToByteArray(Short.valueOf(layoutScene.mainViewId).shortValue(), true));
                BitSet mainId = new BitSet();
                for (int i = 0; i < 13; i++)
                    mainId.set(i, bitsMainId.get(i));
                mainId.set(13, false); // 不代表橫向顯示
                mainId.set(14, false); // 不管主頁面是否開啟狀態
                mainId.set(15, false); // 不管主頁面是否有設定InputText按鈕
                currentViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(mainId, 16), true);
                
                loadView(config, sender.getLaunchSceneId(), false, true);
                uiKeyboard.setVisibility(View.INVISIBLE);
                try
                {
                    ProtocolManager.singleton().sendLayoutChanged(this, config.moduleId, currentSceneId, currentViewId);
                    currentModuleId = config.moduleId;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            
            // Keyboard button: the keyboard is told which module, scene, view and key (the low
            // byte of the tag) its text belongs to, then shown.
            case ConfigureUI.BUTTON_TYPE_LAUNCH_KEYBOARD:
                LogManager.Debug(Root.class, String.format("%s onButtonExecute", sender.getName()));
                uiKeyboard.moduleId = config.moduleId;
                uiKeyboard.sceneId = sceneId;
                uiKeyboard.viewId = viewId;
                uiKeyboard.keyId = (byte)(sender.getTag());
                uiKeyboard.setVisibility(View.VISIBLE);
                break;
            
            // Close button: releases the link and returns to the system layout and the device
            // list.
            case ConfigureUI.BUTTON_TYPE_CLOSE_CONNECTION:
                LogManager.Debug(Root.class, String.format("%s disconnect", sender.getName()));
                ReleaseConnectionResource();
                currentConfigureUI = systemConfigureUI;
                currentSceneId = -1;
                uiProgressMask.setVisibility(View.INVISIBLE);
                uiKeyboard.setVisibility(View.INVISIBLE);
                currentSceneId = -1;
                showMainUI();
                break;
            
            case ConfigureUI.BUTTON_TYPE_EXIT_APP:
                LogManager.Debug(Root.class, String.format("%s ExitApp", sender.getName()));
                finishMe();
                break;
            
            // Other buttons act only on the system layout. With flag bit 0 set, view 0 buttons
            // disconnect, and the break leaves the outer switch, so the name-based buttons below
            // are not reached. Without it, view 0 buttons named QRCode or Help start a scan or
            // open the guide.
            default:
                if ("SystemConfigureUI".equalsIgnoreCase(config.id))
                {
                    if (flag.get(0))
                    {
                        switch (handleViewId)
                        {
                            case 0:
                                LogManager.Debug(Root.class, String.format("%s disconnect", sender.getName()));
                                ReleaseConnectionResource();
                                break;
                        }
                        break;
                    }
                    
                    switch (handleViewId)
                    {
                        case 0:
                            String sName = sender.getName();
                            if (sName.equalsIgnoreCase("QRCode"))
                            {
                                LogManager.Debug(Root.class, String.format("%s parse QRCode", sender.getName()));
                                scanQRCode();
                            }
                            else if (sName.equalsIgnoreCase("Help"))
                            {
                                Intent intent = new Intent(getApplicationContext(), Guide.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("FromRoot", true);
                                startActivity(intent);
                            }
                            break;
                    }
                }
            break;
        }
    }
    
    /**
     * Builds a scene's main view and optional sub view into uiRootView. Every check runs before
     * anything is removed, so a failed load leaves the old layout on screen. Server-driven loads
     * also set the module and view ids. With bVisible false, the views are built but not attached.
     */
    private LOAD_VIEW_RESULT loadView(final ConfigureUI config, final int sceneId, boolean commandFromServer, boolean bVisible)
    {
        LogManager.Debug(getClass(), "loadView");
        LOAD_VIEW_RESULT result;
        if (weakNetworkImage != null)
        {
            weakNetworkImage.setVisibility(View.INVISIBLE);
        }
        
        //
        if (config == null)
        {
            LogManager.ErrorLog(Root.class, String.format("set layout failed, sceneId:%d is not exist.", sceneId));
            return LOAD_VIEW_RESULT.SCENE_NOT_EXIST;
        }
        LOScene layoutScene = config.sceneDict.get(String.valueOf(sceneId));
        if (layoutScene == null)
        {
            LogManager.ErrorLog(Root.class, String.format("set layout failed, sceneId:%d is not exist.", sceneId));
            return LOAD_VIEW_RESULT.SCENE_NOT_EXIST;
        }
        
        //--
        short stMainViewID = -1;
        // The main view id must parse as a short; text such as abc, or a value above 32767, gives
        // MAINVIEW_ID_ERROR.
        try
        {
            stMainViewID = Short.valueOf(layoutScene.mainViewId);
        }
        catch (Exception e)
        {
            return LOAD_VIEW_RESULT.MAINVIEW_ID_ERROR;
        }
        // The sub view is optional: an id that does not parse, including a missing one, just means
        // there is no sub view.
        boolean bShowSubView = true;
        short stSubViewID = -1;
        try
        {
            stSubViewID = Short.valueOf(layoutScene.subViewId);
        }
        catch (Exception e)
        {
            bShowSubView = false;
        }
        
        _bInputTextPortrait = layoutScene.isPortraitScreen(); // 判斷螢幕顯示狀態，準備好InputText顯示方向旗標
                                                              
        //--
        BitSet bitsMainId = Tool.byteArrayToBitSet(Tool.shortToByteArray(stMainViewID, true));
        // The main view id keeps indices 0 to 12 with the flags cleared. The sub view id below
        // sets index 13, so a main view and a sub view with the same number still get different
        // ids.
        BitSet mainId = new BitSet();
        for (int i = 0; i < 13; i++)
            mainId.set(i, bitsMainId.get(i));
        mainId.set(13, false);
        mainId.set(14, false);
        mainId.set(15, false);
        final short mainViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(mainId, 16), true);
        
        //--
        BitSet subId = null;
        if (bShowSubView)
        {
            BitSet bitsSubId = Tool.byteArrayToBitSet(Tool.shortToByteArray(stSubViewID, true));
            subId = new BitSet();
            for (int i = 0; i < 13; i++)
                subId.set(i, bitsSubId.get(i));
            subId.set(13, true);
            subId.set(14, false);
            subId.set(15, false);
            
            // Both view dictionaries are checked only when a sub view will be shown.
            if (config.mainViewDict.get(layoutScene.mainViewId) == null)
            {
                return LOAD_VIEW_RESULT.MAINVIEW_NOT_EXIST;
            }
            if (config.subViewDict.get(layoutScene.subViewId) == null)
            {
                return LOAD_VIEW_RESULT.SUBVIEW_NOT_EXIST;
            }
        }
        
        //--
        if (uiRootView != null)
        {
            // Validation has passed, so the old generated views are removed before the new ones
            // are built.
            uiRootView.removeAllView();
        }
        
        Tool.setViewWidthHeight(config, layoutScene.mainViewId);
        
        // The scale is computed again after setViewWidthHeight has been called with this scene's
        // main view, the same way onCreate does it.
        DisplayMetrics displayMetrics = Tool.getTrueScreenDisplay(this);
        float scaleX = displayMetrics.widthPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics);
        float scaleY = displayMetrics.heightPixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics);
        //
        LogManager.Debug(getClass(), "loadView, mainView");
        UIMainView mainView = new RootMainView(this, this, config, String.valueOf(layoutScene.id), config, mainViewId);
        
        mainView.layout(0, 0, (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX), (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT, displayMetrics) * scaleY));
        if (bVisible)
        {
            uiRootView.addView(mainView);
        }
        LogManager.Debug(getClass(), "loadView, mainView -- end");
        
        //
        UISubView subView = null;
        if (bShowSubView)
        {
            LogManager.Debug(getClass(), "loadView, subView");
            final short subViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(subId, 16), true);
            subView = new RootSubView(this, this, config, String.valueOf(layoutScene.id), config, mainViewId, subViewId);
            // The sub view starts 30 design units above the bottom of the design area, less the
            // status bar height, and runs a full design height further down. So only a 30-unit
            // strip is in view at first. With VIEW_HEIGHT 800, scaleY 1 and a 50 px status bar,
            // the top is 770 - 50 = 720 and the bottom is 1570 - 50 = 1520.
            int iStatusTitleHeight = Tool.STATUS_HEIGHT;
            subView.layout(0,
                           (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_HEIGHT - 30, displayMetrics) * scaleY) - iStatusTitleHeight,
                           (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Config.VIEW_WIDTH, displayMetrics) * scaleX),
                           (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                                                           Config.VIEW_HEIGHT - 30 + Config.VIEW_HEIGHT,
                                                           displayMetrics) * scaleY) - iStatusTitleHeight);
            if (bVisible)
            {
                uiRootView.addView(subView);
            }
            LogManager.Debug(getClass(), "loadView, subView -- end");
        }
        //
        if (uiMainView != null)
        {
            // The previous views are dropped and the new ones take their place, even when the new
            // ones were built without being attached.
            uiRootView.removeView(uiMainView);
            uiMainView = null;
        }
        if (uiSubView != null)
        {
            uiRootView.removeView(uiSubView);
            uiSubView = null;
        }
        uiMainView = mainView;
        uiSubView = subView;
        //
        if (commandFromServer)
        {
            // Only server-driven loads set the module and view id here; scene buttons set them
            // themselves around this call.
            try
            {
                currentModuleId = config.moduleId;
                currentViewId = mainViewId;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        //
        currentConfigureUI = config;
        // The scene and layout become current only after a successful build.
        currentSceneId = (short)sceneId;
        result = LOAD_VIEW_RESULT.SUCCESS;
        LogManager.Debug(getClass(), "end loadView");
        return result;
    }
    
    /**
     * Keeps the last sensor found of each of the three types and allocates its value array; the
     * listener and the sender thread rely on a null array meaning that sensor is missing. Also
     * creates the listener and packetSendKey.
     */
    private void initParams()
    {
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        isHavingSensorAcc = false;
        isHavingSensorGyro = false;
        isHavingSensorMr = false;
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (int i = 0; i < sensorList.size(); i++)
        {
            Sensor sensor = sensorList.get(i);
            switch (sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    isHavingSensorAcc = true;
                    accSensor = sensor;
                    accSensorValue = new float[3];
                    break;
                
                case Sensor.TYPE_GYROSCOPE:
                    isHavingSensorGyro = true;
                    gyroSensor = sensor;
                    gyroSensorValue = new float[3];
                    break;
                
                case Sensor.TYPE_MAGNETIC_FIELD:
                    isHavingSensorMr = true;
                    mrSensor = sensor;
                    mrSensorValue = new float[3];
                    break;
                
                default:
                    break;
            }
        }
        sensorEventListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                switch (event.sensor.getType())
                {
                    case Sensor.TYPE_ACCELEROMETER:
                        // 加速度，反向並縮小10倍
                        accSensorValue[0] = event.values[0] * -1 / 10;
                        // A reading of 9.8 on an axis is stored as -0.98.
                        accSensorValue[1] = event.values[1] * -1 / 10;
                        accSensorValue[2] = event.values[2] * -1 / 10;
                        break;
                    
                    case Sensor.TYPE_GYROSCOPE: // 角速度
                        // Gyroscope and magnetic readings are stored unchanged.
                        gyroSensorValue[0] = event.values[0];
                        gyroSensorValue[1] = event.values[1];
                        gyroSensorValue[2] = event.values[2];
                        break;
                    
                    case Sensor.TYPE_MAGNETIC_FIELD: // 磁場
                        mrSensorValue[0] = event.values[0];
                        mrSensorValue[1] = event.values[1];
                        mrSensorValue[2] = event.values[2];
                        break;
                }
            }
            
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
        };
        packetSendKey = new AiwiPacketSendKey(this);
    }
    
    /**
     * Handles the result of connectToHost. Every result is logged to the web service and marks
     * TAG_IS_CONNECTED. Code 0 saves the device name, shows the connection type and opens login.
     * Any other code releases the link and returns to the list; then code 1 opens the PIN page,
     * and the rest show the error text and code in a dialog.
     */
    @Override
    public void onDidConnectToHost(final int returnCode, final String errorMessage)
    {
        LogManager.Debug(Root.class, String.format("onDidConnectToHost"));
        
        // 送LOG資料到DYID平台
        WebAPI.getInstance().log2Web(getApplicationContext(),
                                     "PHONE_BoundService",
                                     returnCode);
        if (Tool.GetBooleanPreferences(getApplicationContext(),
                                       Tool.TAG_IS_CONNECTED,
                                       false) == false)
        {
            Tool.SaveBooleanPreferences(getApplicationContext(),
                                        Tool.TAG_IS_CONNECTED,
                                        true);
        }
        
        switch (returnCode)
        {
            case 0:
                LogManager.Debug(Root.class, String.format("連線成功"));
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Save Connected TV Name
                            Tool.SaveStringPreferences(Root.this, Config.NAME_CONNECTED_TV, _clsAutoConnect.ConnectingTVName);
                            // The label gets the title text plus the transport enum's name. An
                            // exception here is only logged, and login still opens.
                            RUdpConnection.ConnectionType type = ProtocolManager.singleton().getConnection().getConnectionType();
                            connectionTypeIndicator.setText(getResourceText(R.string.belbevo_connection_type_title) + type.name());
                        }
                        catch (Exception e)
                        {
                            LogManager.Debug(Root.class, "849:" + e.getLocalizedMessage());
                        }
                        openActivity(Login.class, INTENT_OPEN_LOGIN_ACTIVITY, "", true);
                    }
                });
                break;
            default:
                LogManager.Debug(Root.class, String.format("連線失敗:%s", errorMessage));
                ReleaseConnectionResource();
                uiRootView.requestDraw();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        uiProgressMask.setVisibility(View.INVISIBLE);
                        uiKeyboard.setVisibility(View.INVISIBLE);
                        uiRootView.setTouchable(true);
                        showMainUI();
                        if (returnCode == 1) // 1: the GameZone refused the PIN, so ask for it
                        {
                            openActivity(PinCodeError.class, PinCodeError.INTENT_PINCODE_ERROR_RETURN, "", true);
                            return;
                        }
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // For codes 2 and 5, OK opens the download page and finishes the
                                // app; for other codes it just closes the dialog.
                                if (returnCode == 2 || returnCode == 5)
                                {
                                    Tool.GoDownloadURL(Root.this, Config.DOWNLOAD_URL);
                                    finishMe();
                                }
                            }
                        };
                        AlertDialog dialog = new AlertDialog.Builder(Root.this).create();
                        dialog.setMessage(errorMessage + "\n" + "code=" + returnCode);
                        dialog.setButton(getResourceText(R.string.belbevo_button_ok),
                                         listener);
                        // The dialog cannot be cancelled, so only its OK button closes it.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
        }
    }
    
    public void onSetupLayout(LoadModule layout)
    {}
    
    /**
     * Applies the device's sensor request. A frequency of 0 or less stops the sender, and with no
     * sensors at all a dialog is shown. Otherwise the zero-streak detector resets, the rate is set
     * and the sender thread starts if none is running. A running thread picks up the new interval
     * on its next pass.
     */
    @Override
    public void onSetupSensor(short frequency, byte type, int mergeCount)
    {
        LogManager.Debug(Root.class, String.format("onSetupSensor,frequency=" + frequency));
        
        if (_bHandleSensorTouchForTest == false)
        {
            return;
        }
        
        if (frequency <= 0)
        {
            StopGSensor();
            LogManager.Debug(Root.class, "onSetupSensor: frequency <= 0");
        }
        else
        {
            if (isHavingSensorAcc == false && isHavingSensorGyro == false && isHavingSensorMr == false)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showQueuedDialog(getResourceText(R.string.root_no_gsensor));
                    }
                });
                return;
            }
            //

            _clsGSensorDetector.SumOfCur = 0;
            _clsGSensorDetector.CompareCount = 0;
            _clsGSensorDetector.isShowDialog = false;
            
            this.m_iSendCount = frequency;
            this.m_dSendInterval = (double)1000 / this.m_iSendCount; // ms
            this.m_bSendGSensor = true;
            if (m_threadSensor == null)
            {
                m_threadSensor = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Paces sends in one-second windows: a send is allowed while
                        // m_iCurSendCount is at most elapsed / interval. At 25 ms, 110 ms elapsed
                        // gives a limit of 4.4, so sends 0 to 4 go out; over the window that makes
                        // 40 sends, and then the window restarts. Otherwise the thread yields and
                        // spins.
                        while (m_bSendGSensor)
                        {
                            if (ulStartTime == 0 || System.currentTimeMillis() - ulStartTime >= 1000)
                            {
                                ulStartTime = System.currentTimeMillis();
                                m_iCurSendCount = 0;
                            }
                            
                            long lCurTime = (System.currentTimeMillis() - ulStartTime);
                            if (m_iCurSendCount > lCurTime / m_dSendInterval)
                            {
                                Thread.yield();
                            }
                            else
                            {
                                float fSumOfThis = 0f;
                                // Builds this packet from the latest readings, and each present
                                // sensor adds its three raw values to fSumOfThis. Gyroscope and
                                // magnetic values are cast to short, which drops fractions: 0.9
                                // becomes 0.
                                SensorRaw acc = new SensorRaw();
                                if (accSensorValue != null)
                                {
                                    acc.x = accSensorValue[0];
                                    acc.y = accSensorValue[1];
                                    acc.z = accSensorValue[2];
                                    
                                    fSumOfThis += acc.x + acc.y + acc.z;
                                }
                                SensorRaw gyro = new SensorRaw();
                                if (gyroSensorValue != null)
                                {
                                    gyro.x = (short)gyroSensorValue[0];
                                    gyro.y = (short)gyroSensorValue[1];
                                    gyro.z = (short)gyroSensorValue[2];
                                    
                                    fSumOfThis += gyroSensorValue[0] + gyroSensorValue[1] + gyroSensorValue[2];
                                }
                                SensorRaw mr = new SensorRaw();
                                if (mrSensorValue != null)
                                {
                                    mr.x = (short)mrSensorValue[0];
                                    mr.y = (short)mrSensorValue[1];
                                    mr.z = (short)mrSensorValue[2];
                                    
                                    fSumOfThis += mrSensorValue[0] + mrSensorValue[1] + mrSensorValue[2];
                                }
                                
                                // 每秒檢查一次，感測值連續為0達COUNT_OUT_RANGE次時提示GSensor可能異常
                                if (m_iCurSendCount == 1)
                                {
                                    // The check runs on the pass where exactly one packet has gone
                                    // out in the window. The sum must be exactly zero to count,
                                    // and isShowDialog keeps the warning to one showing.
                                    if (fSumOfThis == 0)
                                    {
                                        _clsGSensorDetector.CompareCount++;
                                    }
                                    else
                                    {
                                        _clsGSensorDetector.CompareCount = 0;
                                    }
                                    if (_clsGSensorDetector.CompareCount >= _clsGSensorDetector.COUNT_OUT_RANGE)
                                    {
                                        if (_clsGSensorDetector.isShowDialog == false)
                                        {
                                            _clsGSensorDetector.isShowDialog = true;
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    showQueuedDialog(getResourceText(R.string.root_gsensor_maybe_error));
                                                }
                                            });
                                        }
                                    }
                                }
                                
                                try
                                {
                                    ProtocolManager.singleton().sendSensor(Root.this, acc, gyro, mr);
                                    // The count rises only after a send that did not throw, so a
                                    // failed send is retried on the next pass.
                                    m_iCurSendCount++;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                m_threadSensor.start();
            }
        }
    }
    
    /**
     * Applies the device's touch sensitivity to the surface on the UI thread; the type argument is
     * not used.
     */
    @Override
    public void onSetupTouch(byte type, final short sensitivity)
    {
        LogManager.Debug(Root.class, String.format("onSetupTouch"));
        
        if (_bHandleSensorTouchForTest == false)
        {
            return;
        }
        
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                uiRootView.setTouchSensitivity(sensitivity);
            }
        });
    }
    
    /**
     * Defers a view change while the InputText activity is open. It asks InputText to close once,
     * unless a close is already under way, then polls every second until onResume clears
     * _sShowedActivity, and then applies the request. While a poll is pending, a newer request is
     * not queued; the first one captured is applied.
     */
    @Override
    public void onSetupView(final ConfigureUI config, final int moduleId, final short sceneId, final short viewId, final BitSet flag)
    {
        if (_sShowedActivity != null)
        {
            if (_sShowedActivity.toLowerCase().indexOf("inputtext") >= 0)
            {
                // 表示目前在InputText Activity，
                // 透過模擬的方式進行關閉InputText Activity
                if (_bInputTextCanceling == false)
                {
                    onCloseTextInput(-1);
                }
                
                // 等待InputText Activity結束後，再執行onRealSetupView()
                if (_timerSetupView == null)
                {
                    _timerSetupView = new Timer("timerSetupView", true);
                    _timerSetupView.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if (_sShowedActivity == null)
                            {
                                _timerSetupView.purge();
                                _timerSetupView.cancel();
                                _timerSetupView = null;
                                onRealSetupView(config, moduleId, sceneId, viewId, flag);
                            }
                        }
                    }, 1000, 1000);
                }
                
                return;
            }
        }
        onRealSetupView(config, moduleId, sceneId, viewId, flag);
    }
    
    /**
     * Applies a device view request on the UI thread. A released surface only records the layout
     * and scene. A module id other than currentModuleId is refused with result -2. A new scene is
     * loaded; a failed load reports -1, drops the link and shows a toast. Then flag bit 0 opens or
     * closes the sub menu, and result 0 is sent.
     */
    public void onRealSetupView(final ConfigureUI config, final int moduleId, final short sceneId, final short viewId, final BitSet flag)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LogManager.Debug(Root.class, "onSetupView");
                
                if (packetSendKey != null)
                {
                    packetSendKey.reset();
                }
                
                // 畫面已經release，只記錄設定
                if (uiRootView.isReleased)
                {
                    currentConfigureUI = config;
                    currentSceneId = sceneId;
                    return;
                }
                
                uiRootView.setTouchable(false);
                
                if (moduleId == currentModuleId)
                {
                    LOAD_VIEW_RESULT euLoadView = LOAD_VIEW_RESULT.SUCCESS;
                    if (sceneId != currentSceneId)
                    {
                        euLoadView = loadView(config, sceneId, true, true);
                        if (euLoadView == LOAD_VIEW_RESULT.SUCCESS)
                        {
                            // The stored view id takes indices 0 to 12 from viewId and 13 to 15
                            // from flag 0 to 2, so a flag with bit 0 set gives index 13 set.
                            BitSet bitsMainId = Tool.byteArrayToBitSet(Tool.shortToByteArray(viewId, true));
                            BitSet newViewId = new BitSet();
                            for (int i = 0; i < 13; i++)
                                newViewId.set(i, bitsMainId.get(i));
                            for (int i = 0; i < 3; i++)
                                newViewId.set(i + 13, flag.get(i));
                            currentViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(newViewId, 16),
                                                                  true);
                            LogManager.Debug(Root.class, String.format("currentViewId:%d", currentViewId));
                            uiProgressMask.setVisibility(View.INVISIBLE);
                            uiKeyboard.setVisibility(View.INVISIBLE);
                            uiRootView.setTouchable(true);
                        }
                    }
                    // A request for the scene already on screen skips loading, keeps currentViewId
                    // as it was and only applies the menu flag.
                    if (euLoadView != LOAD_VIEW_RESULT.SUCCESS)
                    {
                        uiProgressMask.setVisibility(View.INVISIBLE);
                        uiRootView.setTouchable(true);
                        uiRootView.requestDraw();
                        try
                        {
                            ProtocolManager.singleton().sendSetViewResult(Root.this, -1, moduleId, sceneId, viewId);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        String sError = "unknown error";
                        if (euLoadView == LOAD_VIEW_RESULT.MAINVIEW_ID_ERROR)
                        {
                            sError = "Main view id error";
                        }
                        else if (euLoadView == LOAD_VIEW_RESULT.MAINVIEW_NOT_EXIST)
                        {
                            sError = "Main view not exist";
                        }
                        else if (euLoadView == LOAD_VIEW_RESULT.SCENE_NOT_EXIST)
                        {
                            sError = "Load Scene(id=" + sceneId + ") Failed!";
                        }
                        else if (euLoadView == LOAD_VIEW_RESULT.SUBVIEW_ID_ERROR)
                        {
                            sError = "Sub view id error";
                        }
                        else if (euLoadView == LOAD_VIEW_RESULT.SUBVIEW_NOT_EXIST)
                        {
                            sError = "Sub view not exist";
                        }
                        LogManager.Debug(Root.class, "onSetupView -- " + sError);
                        ReleaseConnectionResource();
                        Toast.makeText(getApplicationContext(), sError, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // -----------------------------------------------------------------
                    // 依照flag開啟或關閉子選單
                    // -----------------------------------------------------------------
                    BitSet bitsViewId = Tool.byteArrayToBitSet(Tool.shortToByteArray(currentViewId, true));
                    // handleViewId is currentViewId without its flags. Both branches open the sub
                    // menu when flag bit 0 is set and close it otherwise; the comparison only
                    // changes the log text.
                    BitSet bitsFlag = new BitSet(3);
                    for (int i = 0; i < 3; i++)
                    {
                        bitsFlag.set(i,
                                     bitsViewId.get(i + 13));
                    }
                    BitSet tempViewId = new BitSet();
                    for (int i = 0; i < 13; i++)
                    {
                        tempViewId.set(i, bitsViewId.get(i));
                    }
                    tempViewId.set(13, false);
                    tempViewId.set(14, false);
                    tempViewId.set(15, false);
                    short handleViewId = Tool.byteArrayToShort(Tool.bitSetToByteArray(tempViewId, 16), true);
                    if (viewId == handleViewId)
                    {
                        if (flag.get(0))
                        {
                            LogManager.Debug(Root.class, "open");
                            if (uiSubView != null)
                            {
                                uiSubView.openMenuImmediate();
                            }
                        }
                        else
                        {
                            LogManager.Debug(Root.class, "close");
                            if (uiSubView != null)
                            {
                                uiSubView.closeMenuImmediate();
                            }
                        }
                    }
                    else
                    {
                        if (flag.get(0))
                        {
                            LogManager.Debug(Root.class, "open-2");
                            if (uiSubView != null)
                            {
                                uiSubView.openMenuImmediate();
                            }
                        }
                        else
                        {
                            LogManager.Debug(Root.class, "close-2");
                            if (uiSubView != null)
                            {
                                uiSubView.closeMenuImmediate();
                            }
                        }
                    }
                    // -----------------------------------------------------------------

                    uiRootView.requestDraw();
                    // Result 0 reports the current ids, which after a same-scene request are the
                    // ones already held.
                    try
                    {
                        ProtocolManager.singleton().sendSetViewResult(Root.this,
                                                                      0,
                                                                      currentModuleId,
                                                                      currentSceneId,
                                                                      currentViewId);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    LogManager.ErrorLog(Root.class, String.format("request set view failed, moduleId(%d) != currentModuleId(%d)", currentModuleId, moduleId));
                    try
                    {
                        ProtocolManager.singleton().sendSetViewResult(Root.this, -2, moduleId, sceneId, viewId);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Touch is turned back on at the end of every path that gets past the
                // released-surface check.
                uiRootView.setTouchable(true);
            }
        });
    }
    
    /**
     * Answers a device query with the current module, scene and view ids; scene -1 means the
     * system layout is shown.
     */
    @Override
    public void onQueryCurrentLayout()
    {
        try
        {
            ProtocolManager.singleton().sendCurrentLayout(this,
                                                          currentModuleId,
                                                          currentSceneId,
                                                          currentViewId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onAiwiConsoleQuitGame()
    {
        LogManager.Debug(Root.class, String.format("onAiwiConsoleQuitGame"));
    }
    
    /**
     * The device reported a module error. The link is dropped, the system layout and list return,
     * and a message is shown or queued. -1 means unzipping failed and -2 means the device reported
     * a failure. Any other code goes into the %1 slot of a general message, so 7 gives that text
     * with 7.
     */
    @Override
    public void onSendGameModuleError(final int iErrorCode)
    {
        LogManager.Debug(Root.class, "onSendGameModuleError" + ",ErrorCode=" + iErrorCode);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ReleaseConnectionResource();
                currentConfigureUI = systemConfigureUI;
                currentSceneId = -1;
                showMainUI();
                
                String sMessage = "";
                if (iErrorCode == -1)
                {
                    sMessage = getResourceText(R.string.root_gamemodule_unzip_error);
                }
                else if (iErrorCode == -2)
                {
                    sMessage = getResourceText(R.string.root_gamemodule_gamezone_result_failed);
                }
                else
                {
                    sMessage = getResourceText(R.string.root_gamemodule_recv_internal_error);
                    sMessage = sMessage.replace("%1", String.valueOf(iErrorCode));
                }
                
                showQueuedDialog(sMessage);
            }
        });
    }
    
    /**
     * Shows a dialog at once unless a child activity is open. In that case only the latest message
     * is kept, replacing any earlier one, and onActivityResult shows it later.
     */
    private void showQueuedDialog(String sMessage)
    {
        if (_bOpenActivity == false)
        {
            LogManager.Debug(Root.class, "showQueuedDialog-show");
            Tool.showDialog(Root.this,
                            sMessage,
                            getResourceText(R.string.belbevo_button_ok),
                            true);
        }
        else
        {
            LogManager.Debug(Root.class, "showQueuedDialog-queue");
            _sQueuedDialogMessage = sMessage;
        }
    }
    
    /**
     * The device closed the session: the link is released, and the system layout and device list
     * return on the UI thread.
     */
    @Override
    public void onAiwiConsoleClose()
    {
        LogManager.Debug(Root.class, String.format("onAiwiConsoleClose"));
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ReleaseConnectionResource();
                currentConfigureUI = systemConfigureUI;
                currentSceneId = -1;
                showMainUI();
            }
        });
    }
    
    //-------透過手指操作鍵盤的相關處理
    @Override
    public void onPopTextInput(byte bType, int iInputId)
    {
        // Asks InputText to open with a tab-separated command: type 2 and id 7 in portrait give
        // CMD:POP_TEXT, TYPE:2, INPUT_ID:7 and PORTRAIT:1 joined by tabs. It is not opened for a
        // result, so _bOpenActivity stays as it was.
        LogManager.Debug(Root.class, "onPopTextInput" + ",bType=" + bType + ",iInputId=" + iInputId);
        
        String sCmd = "CMD:POP_TEXT\t" +
                "TYPE:" + bType + "\t" +
                "INPUT_ID:" + iInputId;
        
        if (_bInputTextPortrait) // true表示直式
        {
            sCmd += "\tPORTRAIT:1";
        }
        else
        {
            sCmd += "\tPORTRAIT:0";
        }
        
        openActivity(InputText.class, INTENT_INPUT_TEXT_ACTIVITY, sCmd, false);
    }
    
    /**
     * Closes InputText by sending it TYPE:-1 through another SINGLE_TOP intent, so the instance
     * already on top receives it instead of a new one being created. With no child activity
     * showing, nothing is sent. _bInputTextCanceling stops onSetupView from sending a second
     * close.
     */
    @Override
    public void onCloseTextInput(int iInputId)
    {
        LogManager.Debug(Root.class, "onCloseTextInput" + ",iInputId=" + iInputId);
        if (_sShowedActivity == null)
        {
            LogManager.Debug(Root.class, "onCloseTextInput,no activity showed, return");
        }
        else
        {
            String sCmd = "CMD:POP_TEXT\t" +
                    "TYPE:-1\t" +
                    "INPUT_ID:" + iInputId;
            _bInputTextCanceling = true; // 表示是透過系統端進行結束InputText程序
            openActivity(InputText.class, INTENT_INPUT_TEXT_ACTIVITY, sCmd, false);
        }
    }
    
    /**
     * Routes text commands from the device by substring, in this order: charge commands, item
     * purchase, logout, API root change and TV info; anything else is logged. Null messages and
     * major versions below 1 are dropped.
     */
    @Override
    public void onMsgNotify(short shMajorVersion, short shMinorVersion, String sMsg)
    {
        LogManager.Debug(Root.class, "onMsgNotify,shMajorVersion=" + shMajorVersion + ",shMinorVersion=" + shMinorVersion + ",sMsg=" + sMsg);
        if (sMsg == null)
        {
            return;
        }
        if (shMajorVersion < 1)
        {
            LogManager.ErrorLog(Root.class, "onMsgNotify,shMajorVersion=" + shMajorVersion + " < 1");
            return;
        }
        
        if (sMsg.indexOf("CMD:CHARGE\t") >= 0 ||
                sMsg.indexOf("CMD:TV_CHARGE\t") >= 0)
        {
            final String sCmdMsg = sMsg;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // TV_CHARGE opens Recharge without a result. A plain CHARGE opens RechargeMain
                    // when DYID: appears after the start of the message and Recharge otherwise,
                    // both for a result.
                    if (sCmdMsg.indexOf("CMD:TV_CHARGE\t") >= 0 ||
                            sCmdMsg.indexOf("CMD:TV_CHARGE_RESULT\t") >= 0)
                    {
                        openActivity(Recharge.class, INTENT_OPEN_RECHARGE_ACTIVITY, sCmdMsg, false);
                    }
                    else
                    {
                        if (sCmdMsg.indexOf("DYID:") > 0)
                        {
                            // 使用 DyID API的儲值方式
                            openActivity(RechargeMain.class, INTENT_OPEN_RECHARGE_ACTIVITY, sCmdMsg, true);
                        }
                        else
                        {
                            openActivity(Recharge.class, INTENT_OPEN_RECHARGE_ACTIVITY, sCmdMsg, true);
                        }
                    }
                }
            });
            return;
        }
        
        if (sMsg.indexOf("CMD:BUY_ITEM_RMB\t") >= 0)
        {
            final String sCmdMsg = sMsg;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    openActivity(BuyItem.class, INTENT_OPEN_BUYITEM_ACTIVITY, sCmdMsg, true);
                }
            });
            return;
        }
        
        // This match has no trailing tab, so any message containing CMD:LOGOUT logs the user out.
        if (sMsg.indexOf("CMD:LOGOUT") >= 0)
        {
            logoutUser();
            return;
        }
        
        if (sMsg.indexOf("CMD:SET_WEP_API_ROOT\t") >= 0)
        {
            changeWebAPIRootURL(sMsg);
            return;
        }
        
        if (sMsg.indexOf("TV_INFO\t") >= 0)
        {
            recordTVInfo(sMsg);
            return;
        }
        
        LogManager.ErrorLog(getClass(), "onMsgNotify , sMsg out of range:" + sMsg);
    }
    
    /**
     * Logs the user out. The saved credentials are copied, then the globals are cleared and saved.
     * A sign-out request goes out from a timer thread when both DYID and token were present. Then
     * the device is told CMD:LOGOUT and the login screen opens.
     */
    private void logoutUser()
    {
        // 清空內部暫存記錄的資訊
        String sDYID = GlobalVar.DYID;
        String sToken = GlobalVar.Token;
        
        GlobalVar.ID = "";
        GlobalVar.Password = "";
        GlobalVar.UserServerID = "";
        GlobalVar.Token = "";
        GlobalVar.DYID = "";
        Tool.SaveIDPasswordPreferences(this);
        
        // 執行PhoneLogout API
        if (Tool.isStringEmpty(sDYID) == false && Tool.isStringEmpty(sToken) == false)
        {
            final String DYID = sDYID;
            final String Token = sToken;
            
            Timer timer = new Timer("phoneLogoutAPITimer", true);
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // md5(userdyid + token + secretkey)
                    final String url = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_SIGN_OUT;
                    String sDYID = DYID;
                    String sToken = Token;
                    // The request is signed with the md5 of DYID, token and Config.MD5_SIGN_KEY
                    // concatenated. All three values are then URL-encoded and appended to the
                    // sign-out path as query parameters.
                    String sSign = Tool.md5(sDYID + sToken + Config.MD5_SIGN_KEY);
                    // 如果出現有問題的數據編碼
                    sDYID = Tool.encodeValue(sDYID);
                    sToken = Tool.encodeValue(sToken);
                    sSign = Tool.encodeValue(sSign);
                    
                    String sApi = url + "userdyid=" + sDYID + "&token=" + sToken + "&sign=" + sSign;
                    
                    String sAPIResult = WebAPI.getInstance().requestWebServer(sApi);
                    LogManager.Debug(Root.class, "phoneLogout Result=" + sAPIResult);
                    if (Tool.isStringEmpty(sAPIResult))
                    {
                        LogManager.ErrorLog(Root.class, "phoneLogout Result Empty");
                        return;
                    }
                    else
                    {
                        int iStatus = 0;
                        try
                        {
                            // Only the status code is checked. A failure is logged and nothing
                            // else changes, since the local logout has already happened.
                            iStatus = Tool.getJsonStatusCode(sAPIResult);
                            if (iStatus == WebAPI.STATUS_CODE_SUCCESS)
                            {
                                // phoneLogout成功時的相關處理
                            }
                            else
                            {
                                LogManager.ErrorLog(Root.class, "phoneLogout Failed. iStatus=" + iStatus);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }, 10);
        }
        
        // 通知遊戲盒使用者已登出
        final String sMsg = "CMD:LOGOUT";
        try
        {
            ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
        }
        catch (Exception e1)
        {
        }
        
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                openActivity(Login.class, INTENT_OPEN_LOGIN_ACTIVITY, "", true);
            }
        });
    }
    
    /**
     * Shows connection progress text. OPEN_WIFI_FAILED, CANNOT_PUNCH and CONNECT_TIME_OUT end the
     * attempt: the overlay is hidden and onDiagnosticResult runs with CONNECT_FAILED. Every other
     * status, including unknown ones, only updates the spinner text.
     */
    @Override
    public void onConnectingInfo(final ProtocolManager.ConnectingInfoStatus euConnectingInfoStatus)
    {
        LogManager.Debug(Root.class, "onConnectingInfo : " + euConnectingInfoStatus);
        
        String sMessage = "";
        boolean bStopConnectDevice = true; // 預設狀況true為直接進入ErrorPage
        
        // 開啟WiFi失敗
        if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.OPEN_WIFI_FAILED)
        {
            sMessage = getResourceText(R.string.belbevo_connection_info_OPEN_WIFI_FAILED);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.OPEN_BLUETOOTH_FAILED)
        {
            // 開啟藍芽失敗
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_OPEN_BLUETOOTH_FAILED);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.CONNECT_BLUETOOTH_FAILED)
        {
            // 連線藍芽失敗
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_CONNECT_BLUETOOTH_FAILED);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.WIFI_CONNECTING)
        {
            // WiFi連線中
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_WIFI_CONNECTING);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.BLUETOOTH_CONNECTING)
        {
            // 藍芽連線中
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_BLUETOOTH_CONNECTING);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.HOTSPOT_CONNECTING)
        {
            // HotSpot連線中
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_HOTSPOT_CONNECTING);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.GAMEZONE_WIFT_CONNECTING)
        {
            // GameZone連線中
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_GAMEZONE_WIFT_CONNECTING);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.PUNCH_CONNECTING)
        {
            // 打洞連線中
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_PUNCH_CONNECTING);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.TRY_OPEN_WIFI)
        {
            // 嘗試開啟Wifi服務
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_TRY_OPEN_WIFI);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.TRY_OPEN_BLUETOOTH)
        {
            // 嘗試開啟藍芽服務
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_TRY_OPEN_BLUETOOTH);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.CANNOT_PUNCH)
        {
            // 當無法進行打洞的狀況
            bStopConnectDevice = true;
            sMessage = getResourceText(R.string.belbevo_connection_info_CANNOT_PUNCH);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.RE_OPEN_BLUETOOTH)
        {
            // 重新開啟藍芽服務
            bStopConnectDevice = false;
            sMessage = getResourceText(R.string.belbevo_connection_info_RE_OPEN_BLUETOOTH);
        }
        else if (euConnectingInfoStatus == ProtocolManager.ConnectingInfoStatus.CONNECT_TIME_OUT)
        {
            // 連線逾時
            bStopConnectDevice = true;
            sMessage = getResourceText(R.string.belbevo_connection_info_CONNECT_TIME_OUT);
        }
        else
        {
            bStopConnectDevice = false;
            // Unknow
            sMessage = getResourceText(R.string.belbevo_connection_info_Unknow);
        }
        
        final String sShowMessage = sMessage;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_CIRCLE);
                uiProgressMask.setVisibility(View.VISIBLE);
                uiProgressMask.setTextContent(sShowMessage);
            }
        });
        
        uiRootView.requestDraw();
        
        // Both UI tasks are posted in order, so for a stopping status the text appears briefly and
        // then the overlay hides.
        if (bStopConnectDevice)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_CIRCLE);
                    uiProgressMask.setVisibility(View.INVISIBLE);
                    uiRootView.setTouchable(true);
                    
                    // 進行診斷結果
                    onDiagnosticResult(RUdpConnection.DiagnosticResult.CONNECT_FAILED);
                }
            });
        }
    }
    
    /**
     * Only the device list returns here; this handler does not release the link.
     */
    @Override
    public void onDisconnected()
    {
        LogManager.Debug(Root.class, String.format("onDisconnected"));
        showMainUI();
    }
    
    /**
     * A new module resets the scene to -1, so the next onSetupView for any scene counts as a
     * change and loads it.
     */
    @Override
    public void onLoadModule(int moduleId, int version, byte lang)
    {
        LogManager.Debug(Root.class, String.format("onLoadModule, moduleId:%d, version:%d", moduleId, version));
        currentModuleId = moduleId;
        currentSceneId = -1;
    }
    
    /**
     * The link is released on the calling thread; then the UI returns to the system layout and the
     * list.
     */
    @Override
    public void onHostDisconnect(String host)
    {
        LogManager.Debug(Root.class, String.format("onHostDisconnect, host:%s", host));
        ReleaseConnectionResource();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                currentConfigureUI = systemConfigureUI;
                currentSceneId = -1;
                uiProgressMask.setVisibility(View.INVISIBLE);
                uiKeyboard.setVisibility(View.INVISIBLE);
                showMainUI();
            }
        });
    }
    
    /**
     * Returns the string resource, or Unknow id : followed by the id when the lookup throws, for
     * example Unknow id : 42.
     */
    public String getResourceText(int id)
    {
        String sText = "Unknow id : " + id;
        try
        {
            sText = getString(id);
        }
        catch (Exception ex)
        {
            // Ignore Exception
        }
        return (sText);
    }
    
    /**
     * Normalises scanned text. Null gives an empty string, and any text up to and including the
     * prefix marker is cut. A leading @; is removed and the rest is decoded by Tool.decodeQRCode,
     * then ;a is appended. Example: xy BELBEVO:AB;CD becomes AB;CD;a. If decoding throws, the text
     * so far is returned without ;a.
     */
    private String getWantedQRCode(String sCurQRCode)
    {
        if (sCurQRCode == null)
        {
            return ("");
        }
        
        try
        {
            // 如果是360掃描器，出來的內容會附帶字串
            int iPos = sCurQRCode.indexOf(QR_CODE_360_PREFIX);
            if (iPos >= 0)
            {
                sCurQRCode = sCurQRCode.substring(iPos + QR_CODE_360_PREFIX.length());
            }
            if (sCurQRCode.startsWith("@;"))
            {
                sCurQRCode = sCurQRCode.substring(2); // mv @;
                sCurQRCode = Tool.decodeQRCode(sCurQRCode);
            }
            sCurQRCode += ";a";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return (sCurQRCode);
    }
    
    /**
     * Clears the volatile flag so the loop exits, then joins the thread, retrying after any
     * interrupt until it ends, and sets it to null. The caller blocks until the current pass,
     * including any sendSensor call, is finished.
     */
    private void StopGSensor()
    {
        LogManager.FrameworkLog(Root.class, "StopGSensor()");
        m_bSendGSensor = false;
        if (m_threadSensor != null)
        {
            boolean retry = true;
            while (retry)
            {
                try
                {
                    m_threadSensor.join();
                    retry = false;
                }
                catch (InterruptedException e)
                {
                }
            }
            m_threadSensor = null;
        }
    }
    
    /**
     * Opens the system tethering settings for a result under INTENT_SETTING_CLOSE_HOTSPOT_CODE; a
     * failure to start them is printed.
     */
    private void openWifiAPSetting()
    {
        try
        {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            startActivityForResult(intent, INTENT_SETTING_CLOSE_HOTSPOT_CODE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing if no hotspot object was ever created. Otherwise it forces the hotspot closed
     * and hides the overlay.
     */
    private void TryCloseHotspot()
    {
        LogManager.Debug(getClass(), "TryCloseHotspot()");
        
        // 先取消HOT SPOT的client偵測，再關閉熱點
        if (_clsHotSpot != null)
        {
            _clsHotSpot.setEnableDetectClient(false);
            _clsHotSpot.forceCloseHotSpot();
            if (uiProgressMask != null)
            {
                uiProgressMask.setVisibility(View.INVISIBLE);
            }
            LogManager.ErrorLog(getClass(), "(4-2)");
        }
    }
    
    /**
     * Clearing _sShowedActivity first lets onPause release the locks. finish then brings onPause
     * with isFinishing true, and that calls endMe.
     */
    private void finishMe()
    {
        _sShowedActivity = null;
        _bInputTextCanceling = false;
        
        // 如果熱點為開啟的狀態，則關閉
        TryCloseHotspot();
        
        finish();
    }
    
    /**
     * Runs on the thread started in onCreate; message 1 to handlerUpdate asks for the update
     * dialog.
     */
    private void CheckAPKUpdate()
    {
        // 假如有新的版本，就提示更新
        if (m_clsAPKUpdater != null && m_clsAPKUpdater.IsHasNewVersion())
        {
            Message msg = new Message();
            msg.what = 1;
            handlerUpdate.sendMessage(msg);
        }
    }
    
    /**
     * The only button opens the download page and finishes the app, and the dialog cannot be
     * cancelled, so a found update stops further use.
     */
    private void ShowFirstUpdateDlg()
    {
        if (m_clsAPKUpdater != null)
        {
            String sDesc = m_clsAPKUpdater.GetUpdateDlgDesc();
            AlertDialog updateDialog = new AlertDialog.Builder(Root.this)
                    .setTitle(getString(R.string.main_update_dlg_title))
                    .setMessage(sDesc)
                    .setPositiveButton(getString(R.string.main_update_btn_update), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Tool.GoDownloadURL(Root.this, Config.DOWNLOAD_URL);
                            finishMe();
                        }
                    }).create();
            updateDialog.setCancelable(false);
            updateDialog.show();
        }
    }
    
    /**
     * Built while the activity's fields are initialised, so it runs on the main thread. It exists
     * before onCreate starts the update thread that posts to it.
     */
    private Handler handlerUpdate = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (m_clsAPKUpdater == null)
            {
                LogManager.ErrorLog(getClass(),
                                    "Root::handlerUpdate:m_clsAPKUpdater == null");
                return;
            }
            
            if (msg.what == 1) // 提示進行強制更新
            {
                ShowFirstUpdateDlg();
            }
        }
    };
    
    // *****************************
    // 以下是APP行進間需要的函式
    // *****************************
    final void openActivity(Class<?> cls, int iIntentCode, String sCmdMsg, boolean bForResult)
    {
        // Starts a child activity with SINGLE_TOP, putting any non-empty command text in its
        // bundle under Config.NAME_MSG_NOTIFY_BUNDLE. For-result opens are refused while
        // _bOpenActivity is set, except recharge. Only the listed request codes set that flag, so
        // the QR list does not. Opens without a result are never refused and never set it.
        LogManager.Debug(getClass(), "open Activity:" + cls.getName());
        // 不是開啟充值的需求，而且已經有Activity打開，就不繼續執行
        if (bForResult && iIntentCode != INTENT_OPEN_RECHARGE_ACTIVITY && _bOpenActivity)
        {
            LogManager.Debug(getClass(), "have open Activity --> return");
            return;
        }
        try
        {
            Intent intent = new Intent(Root.this, cls);
            // 若該Activity已在最上層，則不重新建立
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // -----------------------------
            if (sCmdMsg != null)
            {
                if (sCmdMsg.length() > 0)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(Config.NAME_MSG_NOTIFY_BUNDLE, sCmdMsg);
                    intent.putExtras(bundle);
                }
            }
            
            if (bForResult)
            {
                startMeActivity(intent, iIntentCode, true);
                if (iIntentCode == INTENT_OPEN_LOGIN_ACTIVITY
                        || iIntentCode == INTENT_OPEN_RECHARGE_ACTIVITY
                        || iIntentCode == INTENT_OPEN_BUYITEM_ACTIVITY
                        || iIntentCode == INTENT_INPUT_TEXT_ACTIVITY
                        || iIntentCode == INTENT_ACCOUNT_MENU_ACTIVITY
                        || iIntentCode == PinCodeError.INTENT_PINCODE_ERROR_RETURN
                        || iIntentCode == INTENT_ERROR_PAGE_ACTIVITY)
                {
                    _bOpenActivity = true;
                }
            }
            else
            {
                startMeActivity(intent, 0, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Records the target class in _sShowedActivity and starts it with or without a result. For an
     * InputText target it then sleeps 500 ms on the calling thread so the activity exists before
     * later commands reach it. A null intent is only logged.
     */
    private void startMeActivity(Intent intent, int iRequestCode, boolean bForResult)
    {
        if (intent == null)
        {
            LogManager.ErrorLog(getClass(), "startMeActivity, intent == null,return");
            return;
        }
        if (bForResult)
        {
            _sShowedActivity = intent.getComponent().getClassName();
        }
        else
        {
            _sShowedActivity = intent.getComponent().getClassName();
        }
        
        if (bForResult == false)
        {
            startActivity(intent);
        }
        else
        {
            startActivityForResult(intent, iRequestCode);
        }
        
        if (_sShowedActivity != null)
        {
            if (_sShowedActivity.toLowerCase().indexOf("inputtext") >= 0)
            {
                try
                {
                    Thread.sleep(500); // 等待500ms，好讓InputText Acitivty產生出來
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Swaps to the controller view on the UI thread: the list hides, the frame and surface show,
     * and the parent is invalidated so it redraws.
     */
    private void hideMainUI()
    {
        LogManager.Debug(getClass(), "hideMainUI()");
        if (_vMain != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LogManager.Debug(getClass(), "hideMainUI() , _vMain INVISIBLE");
                    _vMain.setVisibility(View.INVISIBLE);
                    uiFrame.setVisibility(View.VISIBLE);
                    uiRootView.setVisibility(View.VISIBLE);
                    ViewGroup parent = (ViewGroup)uiFrame.getParent();
                    if (parent != null)
                    {
                        parent.invalidate();
                    }
                }
            });
        }
    }
    
    /**
     * Returns to the device list. IsConnected is cleared first, even when nothing else happens.
     * The call does nothing when the list is already visible and is queued while a child activity
     * is open. Otherwise, on the UI thread, the controller surface is emptied and hidden, the
     * overlays hide and the window goes full screen.
     */
    private void showMainUI()
    {
        LogManager.Debug(getClass(), "showMainUI()");
        
        //離開任何連線狀態
        _clsAutoConnect.IsConnected = false;
        
        // 避免_vMain.getVisibility() == View.VISIBLE的狀況
        if (_vMain == null)
        {
            return;
        }
        if (_vMain.getVisibility() == View.VISIBLE)
        {
            return;
        }
        // isOpenActivity==true的情況下
        if (_bOpenActivity)
        {
            _bQueuedShowMainUI = true;
            return;
        }
        
        //--------------------------------------------------
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (weakNetworkImage != null)
                {
                    weakNetworkImage.setVisibility(View.INVISIBLE);
                }
                
                uiFrame.setVisibility(View.INVISIBLE);
                
                if (uiRootView != null)
                {
                    // 移除所有產生的物件View，如：按鈕物件
                    LogManager.Debug(getClass(), "showMainUI() , uiRootView.removeAllView");
                    
                    uiRootView.setTouchable(false);
                    uiRootView.removeAllView();
                    uiRootView.setVisibility(View.INVISIBLE);
                }
                
                LogManager.Debug(getClass(), "showMainUI() , _vMain VISIBLE");

                uiProgressMask.setVisibility(View.INVISIBLE);
                uiKeyboard.setVisibility(View.INVISIBLE);
                if (_txtAPITest != null)
                {
                    _txtAPITest.setVisibility(View.INVISIBLE);
                }
                _vMain.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }
    
    /**
     * Blocks touch, puts the overlay in its pre-scan state and starts this app's own scanner
     * activity with request code 1, which onActivityResult handles in its result-code branches.
     */
    private void scanQRCode()
    {
        uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.PROGRESS_BEFORE_QRCODE);
        uiProgressMask.setVisibility(View.VISIBLE);
        uiRootView.setTouchable(false);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideMainUI();
                Intent intent = new Intent("com.google.zxing.client.android.SCAN2");
                intent.setPackage(getPackageName());
                startActivityForResult(intent, 1);
            }
        });
    }
    
    private void sendLoginInfo2GameZone()
    {
        final String sMsg = String.format("CMD:LOGIN\t" +
                        "USERID:%s\t" +
                        "PASSWD:%s\t" +
                        "USERSERVERID:%s\t" +
                        "TOKEN:%s",
                GlobalVar.ID,
                GlobalVar.Password,
                GlobalVar.UserServerID,
                GlobalVar.Token);
        
        try
        {
            ProtocolManager.singleton().sendMsgNotify(getApplicationContext(), sMsg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    //---修改平台端的API的URL為新的URL
    private void changeWebAPIRootURL(String sMsg)
    {
        String[] sAryCell = sMsg.split("\t", -1);
        if (sAryCell.length <= 0)
        {
            return; // ---
        }
        
        final String TAG_NEW_URL = "NEW_URL:";
        final String TAG_OLD_URL = "OLD_URL:";
        final String TAG_STD = "STD:";
        
        String sNewURL = "";
        String sOldURL = "";
        String sStd = "1"; // 產品化
        for (int i = 0; i < sAryCell.length; i++)
        {
            if (sAryCell[i].startsWith(TAG_NEW_URL))
            {
                sNewURL = sAryCell[i].substring(TAG_NEW_URL.length());
                continue;
            }
            
            if (sAryCell[i].startsWith(TAG_OLD_URL))
            {
                sOldURL = sAryCell[i].substring(TAG_OLD_URL.length());
                continue;
            }
            
            if (sAryCell[i].startsWith(TAG_STD))
            {
                sStd = sAryCell[i].substring(TAG_STD.length());
                continue;
            }
        }
        
        if (sNewURL.startsWith("http://") == false)
        {
            LogManager.ErrorLog(getClass(), "sNewURL : not startwith http://");
            return;
        }
        if (sOldURL.startsWith("http://") == false)
        {
            LogManager.ErrorLog(getClass(), "sOldURL : not startwith http://");
            return;
        }
        if (sStd.equalsIgnoreCase("1"))
        {
            Config.TEST_WEB_API = false;
        }
        else if (sStd.equalsIgnoreCase("0"))
        {
            Config.TEST_WEB_API = true;
        }
        else
        {
            LogManager.ErrorLog(getClass(), "changeWebAPIRootURL, sStd is not 0 or 1, sStd=" + sStd);
            return;
        }
        
        //--後方補齊"/"
        if (sNewURL.endsWith("/") == false)
        {
            sNewURL = sNewURL + "/";
        }
        if (sOldURL.endsWith("/") == false)
        {
            sOldURL = sOldURL + "/";
        }
        
        Config.ROOT_NEW_API_URL = Tool.getRootURL(sNewURL);
        Config.ROOT_OLD_API_URL = sOldURL;
        
        LogManager.FrameworkLog(getClass(), "change to new=" + Config.ROOT_NEW_API_URL + " , old=" + Config.ROOT_OLD_API_URL);
        
        checkTestEnvironment();
        
        return; // ----
    }
    
    //----保存TV資訊
    private void recordTVInfo(String sMsg)
    {
        // Copies the Manufacturer, Model, OEM and UDID cells into GlobalVar. Cells missing from
        // the message leave the earlier values, and a repeated tag keeps the last one.
        String[] sAryCell = sMsg.split("\t", -1);
        if (sAryCell.length <= 0)
        {
            return; // ---
        }
        
        final String TAG_MANUFACTURER = "Manufacturer:";
        final String TAG_MODEL = "Model:";
        final String TAG_OEM = "OEM:";
        final String TAG_UDID = "UDID:";
        
        for (int i = 0; i < sAryCell.length; i++)
        {
            if (sAryCell[i].startsWith(TAG_MANUFACTURER))
            {
                GlobalVar.TV_Manufacturer = sAryCell[i].substring(TAG_MANUFACTURER.length());
                continue;
            }
            
            if (sAryCell[i].startsWith(TAG_MODEL))
            {
                GlobalVar.TV_Model = sAryCell[i].substring(TAG_MODEL.length());
                continue;
            }
            
            if (sAryCell[i].startsWith(TAG_OEM))
            {
                GlobalVar.TV_OEM = sAryCell[i].substring(TAG_OEM.length());
                continue;
            }
            
            if (sAryCell[i].startsWith(TAG_UDID))
            {
                GlobalVar.TV_UDID = sAryCell[i].substring(TAG_UDID.length());
                continue;
            }
        }
    }
    
    //---確认目前App正在测试环境还是产品环境
    private void checkTestEnvironment()
    {
        // Shows a toast and the Test Version label in test mode, and hides the label otherwise,
        // both on the UI thread.
        if (Config.TEST_WEB_API)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(Root.this, "Test Version", Toast.LENGTH_LONG).show();
                    _txtAPITest.setVisibility(View.VISIBLE);
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _txtAPITest.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
    
    // *****************************
    // 執行phoneKeepAlive API
    // *****************************
    private void doPhoneKeepAlive()
    {
        // Needs both the token and DYID. It cancels any previous timer so only one runs, then
        // calls the keep-alive API 3 s later and every Config.KEEP_TIME_PERIOD ms after that. Each
        // run checks the credentials again, so after logout the runs keep firing but skip their
        // work. A success passes the reply to checkKeepAliveDirty.
        if (Tool.isStringEmpty(GlobalVar.Token))
        {
            LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, Token is empty.");
            return;
        }
        if (Tool.isStringEmpty(GlobalVar.DYID))
        {
            LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, DYID is empty.");
            return;
        }
        
        // 進行KeepAlive動作
        if (_timerKeepAlive != null)
        {
            _timerKeepAlive.purge();
            _timerKeepAlive.cancel();
        }
        _timerKeepAlive = null;
        _timerKeepAlive = new Timer("KeepAliveTimer", true);
        _timerKeepAlive.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (Tool.isStringEmpty(GlobalVar.Token))
                {
                    LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, Token is empty.(2)");
                    return;
                }
                if (Tool.isStringEmpty(GlobalVar.DYID))
                {
                    LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, DYID is empty.(2)");
                    return;
                }
                
                final String url = Config.ROOT_NEW_API_URL + Config.URL_ACCOUNT_KEEP_ALIVE;
                String sDYID = GlobalVar.DYID;
                String sToken = GlobalVar.Token;
                String sSign = Tool.md5(sDYID + sToken + Config.MD5_SIGN_KEY);
                sDYID = Tool.encodeValue(sDYID);
                sToken = Tool.encodeValue(sToken);
                sSign = Tool.encodeValue(sSign);
                
                String sApi = url + "userdyid=" + sDYID + "&token=" + sToken + "&sign=" + sSign;
                
                String sAPIResult = WebAPI.getInstance().requestWebServer(sApi);
                LogManager.Debug(Root.class, "Keep Result=" + sAPIResult);
                if (Tool.isStringEmpty(sAPIResult))
                {
                    LogManager.ErrorLog(Root.class, "Keep Result Empty");
                }
                else
                {
                    int iStatus = 0;
                    try
                    {
                        iStatus = Tool.getJsonStatusCode(sAPIResult);
                        if (iStatus == WebAPI.STATUS_CODE_SUCCESS)
                        {
                            // phoneKeepALive成功時的相關處理
                            checkKeepAliveDirty(sAPIResult);
                        }
                        else
                        {
                            LogManager.ErrorLog(Root.class, "Keep Alive Failed. iStatus=" + iStatus);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, 3 * 1000, Config.KEEP_TIME_PERIOD);
    }
    
    // *****************************
    // 執行getUserCommSnapshot API
    // *****************************
    private void getUserCommSnapshot(final String sFlag)
    {
        // Fetches the user snapshot on a new thread. The flags value is part of the signed text,
        // between token and key, and is also sent as flags. A success updates
        // GlobalVar.isVerified.
        if (Tool.isStringEmpty(GlobalVar.Token))
        {
            LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, Token is empty.");
            return;
        }
        if (Tool.isStringEmpty(GlobalVar.DYID))
        {
            LogManager.ErrorLog(getClass(), "doPhoneKeepAlive, DYID is empty.");
            return;
        }
        
        new Thread(new Runnable()
        {
            public void run()
            {
                if (Tool.isStringEmpty(GlobalVar.Token))
                {
                    LogManager.ErrorLog(getClass(), "getUserCommSnapshot, Token is empty.");
                    return;
                }
                if (Tool.isStringEmpty(GlobalVar.DYID))
                {
                    LogManager.ErrorLog(getClass(), "getUserCommSnapshot, DYID is empty.");
                    return;
                }
                
                final String url = Config.ROOT_NEW_API_URL + Config.URL_GET_USER_COMM_SNAPSHOT;
                
                String sDYID = GlobalVar.DYID;
                String sToken = GlobalVar.Token;
                String sSign = Tool.md5(sDYID + sToken + sFlag + Config.MD5_SIGN_KEY);
                sDYID = Tool.encodeValue(sDYID);
                sToken = Tool.encodeValue(sToken);
                String sFlagEncoded = Tool.encodeValue(sFlag);
                sSign = Tool.encodeValue(sSign);
                String sApi = url
                        + "userdyid=" + sDYID + "&"
                        + "token=" + sToken + "&"
                        + "flags=" + sFlagEncoded + "&"
                        + "sign=" + sSign;
                
                String sAPIResult = WebAPI.getInstance().requestWebServer(sApi);
                LogManager.Debug(Root.class, "getUserCommSnapshotp Result=" + sAPIResult);
                if (Tool.isStringEmpty(sAPIResult))
                {
                    LogManager.ErrorLog(Root.class, "getUserCommSnapshot Result Empty");
                    return;
                }
                else
                {
                    int iStatus = 0;
                    try
                    {
                        iStatus = Tool.getJsonStatusCode(sAPIResult);
                        if (iStatus == WebAPI.STATUS_CODE_SUCCESS)
                        {
                            setUserVerified(sAPIResult);
                        }
                        else
                        {
                            LogManager.ErrorLog(Root.class, "getUserCommSnapshot Failed. iStatus=" + iStatus);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    
    // *****************************
    // phoneKeepAlive 資訊剖析，有異動時重新取得使用者資訊
    // *****************************
    private void checkKeepAliveDirty(String sContent)
    {
        // 有異動狀況一定是大於0
        try
        {
            // A dirtyflags value above 0 triggers a snapshot fetch with that value as flags; for
            // example, 4 calls getUserCommSnapshot with 4. A missing key returns quietly, and text
            // that is not JSON is printed.
            JSONObject obj = new JSONObject(sContent);
            try
            {
                int iDirtyFlag = obj.getInt("dirtyflags");
                LogManager.Debug(Root.class, "checkKeepAliveDirty, iDirtyFlag=" + iDirtyFlag);
                if (iDirtyFlag <= 0)
                {
                    return;
                }
                // 執行getUserCommSnapshot
                getUserCommSnapshot(String.valueOf(iDirtyFlag));
            }
            catch (Exception e)
            {
                return;
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }
    
    // *****************************
    // 對設定已經認證的使用者
    // *****************************
    private void setUserVerified(String sContent)
    {
        // Sets GlobalVar.isVerified from credentials in the first conditionslist entry; an empty
        // list or a missing key leaves the old value.
        try
        {
            JSONObject obj = new JSONObject(sContent);
            try
            {
                LogManager.Debug(Root.class, "setUserVerified, aaaa");
                JSONArray jsArr = obj.getJSONArray("conditionslist");
                GlobalVar.isVerified = jsArr.getJSONObject(0).getBoolean("credentials"); // 認證狀態
                LogManager.Debug(Root.class, "setUserVerified, GlobalVar.isVerified=" + GlobalVar.isVerified);
            }
            catch (Exception e)
            {
                return;
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }
    
    //~~~~~~~~~~~~~~~~~~~~~~~~
    private void endMe()
    {
        // Final teardown. It unregisters the Wi-Fi receiver, stops keep-alive and calls
        // Tool.restoreWifi. It then releases the link while the sensors and the key packet still
        // exist, and releases the layouts, views and handlers. Last, it kills the process, so
        // nothing after this call runs.
        if (wifiStateReceiver != null)
        {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        
        if (_timerKeepAlive != null)
        {
            _timerKeepAlive.purge();
            _timerKeepAlive.cancel();
        }
        _timerKeepAlive = null;
        
        Tool.restoreWifi(getApplicationContext());
        
        // 關閉Socket 和 連線也初始化
        if (uiRootView != null)
        {
            uiRootView.setPause(false);
        }
        ReleaseConnectionResource();
        systemConfigureUI.release();
        systemConfigureUI = null;
        
        _vMain = null;
        
        if (uiRootView != null)
        {
            uiRootView.release();
        }
        uiRootView = null;
        sensorManager = null;
        sensorEventListener = null;
        accSensorValue = null;
        gyroSensorValue = null;
        mrSensorValue = null;
        accSensor = null;
        gyroSensor = null;
        mrSensor = null;
        
        if (packetSendKey != null)
        {
            packetSendKey.release();
        }
        packetSendKey = null;
        wakeLock = null;
        wifiLock = null;
        uiProgressMask = null;
        
        if (handlerHotSpot != null)
        {
            handlerHotSpot.removeCallbacksAndMessages(null);
        }
        handlerHotSpot = null;
        
        if (handlerBroadcast != null)
        {
            handlerBroadcast.removeCallbacksAndMessages(null);
        }
        handlerBroadcast = null;
        
        if (_clsHotSpot != null)
        {
            _clsHotSpot.release();
            _clsHotSpot = null;
        }
        
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    /**
     * Shows network quality reported by the device. Level 0 hides the badge. Levels 1 to 3 vibrate
     * for 100, 500 and 1000 ms and set alpha 100, 180 and 255. Level 4 drops the link and returns
     * to the list with a dialog. A level 0 while the badge is already hidden posts nothing.
     */
    @Override
    public void onWeakNetworkNotification(final int level)
    {
        if (weakNetworkImage == null)
        {
            return;
        }

        if (level != 0 || weakNetworkImage.getVisibility() != View.INVISIBLE)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    switch (level)
                    {
                        case 0:
                            weakNetworkImage.setVisibility(View.INVISIBLE);
                            break;
                        
                        case 1:
                            LogManager.Debug(Root.class, "onWeakNetworkNotification 1");
                            vibrator.vibrate(100);
                            weakNetworkImage.setAlpha(100);
                            weakNetworkImage.setVisibility(View.VISIBLE);
                            break;
                        
                        case 2:
                            LogManager.Debug(Root.class, "onWeakNetworkNotification 2");
                            vibrator.vibrate(500);
                            weakNetworkImage.setAlpha(180);
                            weakNetworkImage.setVisibility(View.VISIBLE);
                            break;
                        
                        case 3:
                            LogManager.Debug(Root.class, "onWeakNetworkNotification 3");
                            vibrator.vibrate(1000);
                            weakNetworkImage.setAlpha(255);
                            weakNetworkImage.setVisibility(View.VISIBLE);
                            break;
                        
                        case 4:
                            LogManager.Debug(Root.class, "onWeakNetworkNotification 4");
                            weakNetworkImage.setVisibility(View.INVISIBLE);
                            
                            ReleaseConnectionResource();
                            currentConfigureUI = systemConfigureUI;
                            currentSceneId = -1;
                            
                            uiProgressMask.setVisibility(View.INVISIBLE);
                            uiKeyboard.setVisibility(View.INVISIBLE);
                            
                            showMainUI();
                            
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // OK runs the normal disconnect path again, which releases the
                                    // link once more.
                                    DisconnectAndShowMain();
                                }
                            };
                            AlertDialog dialog = new AlertDialog.Builder(Root.this).create();
                            dialog.setMessage(getResourceText(R.string.belbevo_weak_network));
                            dialog.setButton(getResourceText(R.string.belbevo_button_ok),
                                             listener);
                            dialog.setCancelable(true);
                            dialog.show();
                            
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * Ends a failed attempt on the UI thread. The link and any hotspot are released, then it
     * chooses between the error page and offering a hotspot. Every result shows the same
     * connect-failed text.
     */
    @Override
    public void onDiagnosticResult(final RUdpConnection.DiagnosticResult result)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean bTrueConnectFailed = false; // 預設為false
                
                LogManager.Debug(getClass(), "onDiagnosticResult, result=" + result);
                String sErrorMessage = getResourceText(R.string.belbevo_connect_failed);
                switch (result)
                {
                    case CONTACT_CUSTOMER_SERVICE:
                        sErrorMessage = getResourceText(R.string.belbevo_connect_failed);
                        break;
                    
                    case OPEN_BLUETOOTH_DEVICE:
                        sErrorMessage = getResourceText(R.string.belbevo_connect_failed);
                        break;
                    
                    case DO_NOT_HAVE_BLUETOOTH_DEVICE:
                        sErrorMessage = getResourceText(R.string.belbevo_connect_failed);
                        break;
                    
                    case CONNECT_FAILED:
                        sErrorMessage = getResourceText(R.string.belbevo_connect_failed);
                        break;
                }
                
                _bHotspotTrigger = false;
                ReleaseConnectionResource();
                
                LogManager.Debug(getClass(), "onDiagnosticResult, result=" + result +
                        " , isMobileCreateHotspot=" + _qrcode.isMobileCreateHotspot +
                        " , isHaveWirelessCard=" + _qrcode.isHaveWirelessCard);
                // An attempt made through a phone-made hotspot goes to the error page. Otherwise,
                // when _qrcode.isHaveWirelessCard is set, it goes there if HotSpot reports that
                // this phone cannot create one.
                if (_qrcode.isMobileCreateHotspot)
                {
                    // 如果是手機建立熱點後仍連線失敗，直接進入錯誤的頁面
                    bTrueConnectFailed = true;
                }
                else
                {
                    if (_qrcode.isHaveWirelessCard)
                    {
                        if (_clsHotSpot == null)
                        {
                            _clsHotSpot = HotSpot.getInstance(Root.this,
                                                              handlerHotSpot);
                        }
                        
                        // 手機無法建立熱點時，直接進入錯誤的頁面
                        if (_clsHotSpot.IsHotspotAvailable() == false)
                        {
                            bTrueConnectFailed = true;
                        }
                    }
                }
                
                // QR版本與手機版本的問題
                if (_qrcode.PlayerIndex != 0 ||
                        (_qrcode.deviceType < Tool.DEVICE_TYPE_STB &&
                                _qrcode.MainVersion < Tool.VERSION_SUPPORT_HOTSPOT))
                {
                    // A non-zero player index, or a device type below STB together with a main
                    // version below the hotspot-capable one, also goes to the error page.
                    bTrueConnectFailed = true;
                    LogManager.Debug(getClass(), "onDiagnosticResult, bTrueConnectFailed=" + bTrueConnectFailed + " because of QR Version too slow.");
                }
                else
                {
                    LogManager.Debug(getClass(), "onDiagnosticResult, bTrueConnectFailed=" + bTrueConnectFailed);
                }
                
                // With _bCreateHotspotInFailed false, every failure reaches the error page.
                if (_bCreateHotspotInFailed == false)
                {
                    LogManager.Debug(getClass(), "onDiagnosticResult, set bTrueConnectFailed = true because of _bCreateHotspotInFailed is false");
                    bTrueConnectFailed = true;
                }
                
                if (bTrueConnectFailed)
                {
                    // Returns to the list and logs -1 for a QR-started attempt or -2 for a list
                    // pick before opening ErrorPage for a result.
                    showMainUI();
                    
                    // 送LOG資料到DYID平台
                    if (_bConnectByQRCode)
                    {
                        // 透過QRCode連線失敗
                        WebAPI.getInstance().log2Web(getApplicationContext(),
                                                     "PHONE_BoundService",
                                                     -1);
                    }
                    else
                    {
                        // 透過點選列表連線失敗
                        WebAPI.getInstance().log2Web(getApplicationContext(),
                                                     "PHONE_BoundService",
                                                     -2);
                    }
                    
                    openActivity(ErrorPage.class, INTENT_ERROR_PAGE_ACTIVITY, "", true);
                }
                else
                {
                    // The hotspot offer: the overlay shows its create-hotspot dialog and waits for
                    // OK or Cancel, which are handled by the overlay built in onCreate.
                    String sMessage = getResourceText(R.string.belbevo_create_hotspot_desc);
                    // 顯示建立熱點的提示，等候使用者選擇
                    uiProgressMask.setVisibility(View.VISIBLE);
                    uiProgressMask.setProgressType(UIProgressMask.PROGRESS_TYPE.SHOW_DLG_CREATE_HOTSPOT);
                    uiProgressMask.setTextContent(sMessage);
                    uiKeyboard.setVisibility(View.INVISIBLE);
                    uiRootView.setTouchable(true);
                    uiRootView.requestDraw();
                }
            }
        });
    }
    
    /**
     * Tracks module download progress. The first report starts the stall watchdog, and each report
     * adds its bytes to the running total and shows a percent. At 100 percent the watchdog stops
     * and the unzip text shows. iTotalBytes must not be 0, or the integer division throws.
     */
    @Override
    public void onRecvFileProgress(final int iTotalBytes, final int iCurBytes)
    {
        if (_clsRecvFileDetector.timerCheckRecvFile == null)
        {
            _clsRecvFileDetector.timerCheckRecvFile = new Timer("timerCheckRecvFile", true);
            _clsRecvFileDetector.timerCheckRecvFile.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // No bytes arrived since the previous tick: the timer stops, the totals reset,
                    // the link is dropped, and a receive-failed dialog is shown or queued.
                    if (_clsRecvFileDetector.curTotalBytes == _clsRecvFileDetector.lastTotalBytes)
                    {
                        _clsRecvFileDetector.timerCheckRecvFile.purge();
                        _clsRecvFileDetector.timerCheckRecvFile.cancel();
                        _clsRecvFileDetector.curTotalBytes = 0;
                        _clsRecvFileDetector.lastTotalBytes = 0;
                        
                        ReleaseConnectionResource();
                        currentConfigureUI = systemConfigureUI;
                        currentSceneId = -1;
                        showMainUI();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showQueuedDialog(getResourceText(R.string.root_gamemodule_recv_failed));
                            }
                        });
                        
                        _clsRecvFileDetector.timerCheckRecvFile = null;
                    }
                    _clsRecvFileDetector.lastTotalBytes = _clsRecvFileDetector.curTotalBytes;
                }
            }, _clsRecvFileDetector.TIMEOUT, _clsRecvFileDetector.TIMEOUT);
        }
        _clsRecvFileDetector.curTotalBytes += iCurBytes;
        
        // The percent compares this report's iCurBytes with the total: 512 of 2048 gives 25.
        final int iPercent = iCurBytes * 100 / iTotalBytes;
        LogManager.Debug(getClass(), "onRecvFileProgress" + "," +
                "percent=" + iPercent + "(iTotalBytes=" + iTotalBytes + ",iCurBytes=" + iCurBytes + ")");
        
        if (uiProgressMask != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    uiProgressMask.setVisibility(View.VISIBLE);
                    String sMessage = "";
                    if (iPercent >= 100)
                    {
                        sMessage = getString(R.string.download_gameview_unziping);
                        _clsRecvFileDetector.timerCheckRecvFile.purge();
                        _clsRecvFileDetector.timerCheckRecvFile.cancel();
                        _clsRecvFileDetector.curTotalBytes = 0;
                        _clsRecvFileDetector.lastTotalBytes = 0;
                        _clsRecvFileDetector.timerCheckRecvFile = null;
                    }
                    else
                    {
                        sMessage = getString(R.string.belbevo_loading_file);
                        sMessage = sMessage.replace("%1", String.valueOf(iPercent));
                    }
                    
                    uiProgressMask.setTextContent(sMessage);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });
        }
    }
    
    /**
     * User-requested disconnect: the system layout and list are restored first, then the link is
     * released.
     */
    private void DisconnectAndShowMain()
    {
        currentConfigureUI = systemConfigureUI;
        currentSceneId = -1;
        uiProgressMask.setVisibility(View.INVISIBLE);
        uiKeyboard.setVisibility(View.INVISIBLE);
        
        showMainUI();
        
        ReleaseConnectionResource();
    }
}
