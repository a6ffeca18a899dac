package com.belbevo.Wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belbevo.Framework.LogManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Opens a Wi-Fi hotspot on the phone and watches for a client joining it. Progress goes to the
 * handler given to getInstance() as the message codes below.
 */
public class HotSpot
{
    /** Turning the hotspot off failed: the user has to do it in the tethering settings. */
    public static final int DISABLE_HOTSPOT_FAILED = 0x4801;
    /** createHotSpot() has ended; IsHotSpotExist() tells whether it worked. */
    public static final int UPDATE_HOTSPOT_FINISH = 0x4802;
    /** Mobile data is off: the user is sent to the mobile network settings first. */
    public static final int HOTSPOT_OPEN_3G_SETTING = 0x4803;
    /** A client joined; the Bundle key CLINET_IP holds the client IPs joined by '|'. */
    public static final int HOTSPOT_CLIENT_CONNECTED = 0x4804;
    public static final String CLINET_IP = "CLINET_IP";

    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final long TIME_WAIT_HOTSPOT = 10 * 1000;
    private static final long TIME_DETECT_CLIENT = 1000;

    private static HotSpot _instance = null;

    private Context m_clsContext = null;
    private Handler m_clsHandler = null;
    private WifiManager m_clsWifiManager = null;
    private volatile boolean m_bHotSpotExist = false;
    private boolean m_bDetectClient = false;
    private Thread m_threadDetect = null;

    private HotSpot(Context c, Handler h)
    {
        m_clsContext = c.getApplicationContext();
        m_clsHandler = h;
        m_clsWifiManager = (WifiManager)m_clsContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized HotSpot getInstance(Context c, Handler h)
    {
        if (_instance == null)
        {
            _instance = new HotSpot(c, h);
        }
        else
        {
            _instance.m_clsHandler = h;
        }
        return _instance;
    }

    //=============================================================
    // Whether this phone offers a way to open a hotspot.
    public boolean IsHotspotAvailable()
    {
        return getSetWifiApEnabled() != null;
    }

    public boolean IsHotSpotExist()
    {
        return m_bHotSpotExist;
    }

    //=============================================================
    // With bCheckMobileData the user is first sent to the mobile network settings when mobile
    // data is off; the caller then calls again with false.
    public void createHotSpot(final String sSSID, final String sPassword, boolean bCheckMobileData)
    {
        if (bCheckMobileData && !isMobileDataOn())
        {
            sendMessage(HOTSPOT_OPEN_3G_SETTING, null);
            return;
        }

        new Thread(new Runnable()
        {
            public void run()
            {
                m_bHotSpotExist = setHotSpotEnabled(sSSID, sPassword, true);
                LogManager.Debug(HotSpot.class, "createHotSpot " + sSSID + " exist=" + m_bHotSpotExist);
                sendMessage(UPDATE_HOTSPOT_FINISH, null);
            }
        }).start();
    }

    //=============================================================
    // Closes the hotspot this class opened.
    public void closeHotSpot()
    {
        if (m_bHotSpotExist)
        {
            forceCloseHotSpot();
        }
    }

    //=============================================================
    // Closes the hotspot whether or not this class opened it.
    public void forceCloseHotSpot()
    {
        if (!m_bHotSpotExist && getWifiApState() != WIFI_AP_STATE_ENABLED)
        {
            return;
        }
        if (setHotSpotEnabled(null, null, false))
        {
            m_bHotSpotExist = false;
        }
        else
        {
            sendMessage(DISABLE_HOTSPOT_FAILED, null);
        }
    }

    //=============================================================
    // The phone's own address on its Wi-Fi (hotspot) interface, or "" when there is none.
    public String getHotspotIP()
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                String sName = ni.getName();
                if (!ni.isUp() || !(sName.startsWith("wlan") || sName.startsWith("ap") || sName.startsWith("swlan")))
                {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses()))
                {
                    if (addr instanceof Inet4Address)
                    {
                        return addr.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogManager.ErrorLog(getClass(), "getHotspotIP: " + e.toString());
        }
        return "";
    }

    //=============================================================
    // While enabled, a worker thread reads the ARP table and reports the clients it finds.
    public synchronized void setEnableDetectClient(boolean bEnable)
    {
        m_bDetectClient = bEnable;
        if (!bEnable || m_threadDetect != null)
        {
            return;
        }

        m_threadDetect = new Thread(new Runnable()
        {
            public void run()
            {
                String sAllIP = "";
                while (sAllIP.length() <= 0)
                {
                    try
                    {
                        Thread.sleep(TIME_DETECT_CLIENT);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    synchronized (HotSpot.this)
                    {
                        if (!m_bDetectClient)
                        {
                            m_threadDetect = null;
                            return;
                        }
                        sAllIP = readClientIPs();
                        if (sAllIP.length() > 0)
                        {
                            m_bDetectClient = false;
                            m_threadDetect = null;
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(CLINET_IP, sAllIP);
                sendMessage(HOTSPOT_CLIENT_CONNECTED, bundle);
            }
        });
        m_threadDetect.start();
    }

    public void release()
    {
        setEnableDetectClient(false);
        synchronized (HotSpot.class)
        {
            if (_instance == this)
            {
                _instance = null;
            }
        }
        m_clsHandler = null;
    }

    //=============================================================
    private void sendMessage(int what, Bundle bundle)
    {
        Handler h = m_clsHandler;
        if (h == null)
        {
            return;
        }
        Message msg = h.obtainMessage(what);
        if (bundle != null)
        {
            msg.setData(bundle);
        }
        h.sendMessage(msg);
    }

    private boolean isMobileDataOn()
    {
        ConnectivityManager cm = (ConnectivityManager)m_clsContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A phone without a mobile radio has nothing to turn on.
        return info == null || info.isConnected();
    }

    private Method getSetWifiApEnabled()
    {
        try
        {
            return m_clsWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private int getWifiApState()
    {
        try
        {
            int iState = (Integer)m_clsWifiManager.getClass().getMethod("getWifiApState").invoke(m_clsWifiManager);
            // Some devices report the AP states offset by 10.
            return iState < 10 ? iState + 10 : iState;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    // Turns the hotspot on or off through the hidden WifiManager call and waits for the state.
    private boolean setHotSpotEnabled(String sSSID, String sPassword, boolean bEnable)
    {
        Method method = getSetWifiApEnabled();
        if (method == null)
        {
            LogManager.ErrorLog(getClass(), "setWifiApEnabled is not available on this phone");
            return false;
        }

        WifiConfiguration config = null;
        if (bEnable)
        {
            // Wi-Fi and the hotspot cannot run together.
            m_clsWifiManager.setWifiEnabled(false);
            config = new WifiConfiguration();
            config.SSID = sSSID;
            if (sPassword != null && sPassword.length() > 0)
            {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = sPassword;
            }
            else
            {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
        }

        try
        {
            if (!(Boolean)method.invoke(m_clsWifiManager, config, bEnable))
            {
                return false;
            }
            long lEnd = System.currentTimeMillis() + TIME_WAIT_HOTSPOT;
            while ((getWifiApState() == WIFI_AP_STATE_ENABLED) != bEnable)
            {
                if (System.currentTimeMillis() >= lEnd)
                {
                    return false;
                }
                Thread.sleep(100);
            }
            return true;
        }
        catch (Exception e)
        {
            LogManager.ErrorLog(getClass(), "setWifiApEnabled(" + bEnable + "): " + e.toString());
            return false;
        }
    }

    // Client IPs from the ARP table, joined by '|'. Only complete entries (flags 0x2) count.
    private String readClientIPs()
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String sLine = br.readLine(); // header
            while ((sLine = br.readLine()) != null)
            {
                String[] parts = sLine.trim().split("\\s+");
                if (parts.length >= 4 && parts[2].equals("0x2") && !parts[3].equals("00:00:00:00:00:00"))
                {
                    if (sb.length() > 0)
                    {
                        sb.append('|');
                    }
                    sb.append(parts[0]);
                }
            }
        }
        catch (Exception e)
        {
            LogManager.ErrorLog(getClass(), "readClientIPs: " + e.toString());
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return sb.toString();
    }
}
