package com.belbevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The common start of the controller tests: the web API and GameZone stand-ins, and the app
 * connected to the GameZone and logged in, as a user does it (Root back on top says so with its
 * status).
 */
class Pad implements AutoCloseable
{
    final StandIn web = new StandIn("WebApi.java", "--port", "8090", "--account", "13800000000:secret");
    final StandIn gz = new StandIn("GameZone.java", "--name", "Living Room", "--webapi", "http://127.0.0.1:8090/api/");
    final Start s = new Start();
    int seen;

    Pad() throws Exception
    {
        this(true);
    }

    /** With accelerometer false the device has none, as some phones. */
    Pad(boolean accelerometer) throws Exception
    {
        s.launch();
        if (!accelerometer)
        {
            SensorManager sensors = (SensorManager) s.app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
        s.until("== Guide", 5000);
        s.exec("page guidePages 2");
        s.connectAndLogIn("Living Room", "13800000000", "secret");
        next("<< PHONE_STATUS_CHANGE", 5000);
    }

    /** Loads the module in stubs/module and shows its scene 1; returns the phone's SET_VIEW_RESULT. */
    String show() throws Exception
    {
        gz.send("module stubs/module 7 1 0");
        next("<< LOAD_MODULE_RESULT", 10000);
        gz.send("view 1 1");
        return next("<< SET_VIEW_RESULT.*", 5000);
    }

    /**
     * The next line the GameZone stand-in prints that matches regex, after the last one taken,
     * while the app runs; null if none comes within ms.
     */
    String next(String regex, long ms) throws Exception
    {
        Pattern p = Pattern.compile(regex);
        for (long end = System.currentTimeMillis() + ms; ; s.waitFor(50))
        {
            while (seen < gz.lines.size())
            {
                Matcher m = p.matcher(gz.lines.get(seen++));
                if (m.find())
                {
                    return m.group();
                }
            }
            if (System.currentTimeMillis() > end)
            {
                return null;
            }
        }
    }

    @Override
    public void close()
    {
        gz.close();
        web.close();
    }
}
